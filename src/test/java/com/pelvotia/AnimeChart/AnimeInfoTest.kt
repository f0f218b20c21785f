package com.pelvotia.AnimeChart

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.airedString
import com.ms.square.android.expandabletextview.ExpandableTextView
import com.skydoves.powerspinner.PowerSpinnerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import kotlin.math.abs

/** The details screen, opened from a row of the Charts screen as a tap opens it. */
@RunWith(RobolectricTestRunner::class)
class AnimeInfoTest {
    private val data = serverData()
    private val starfall = data.anime.first { it.title == "Starfall Courier" }

    /** Taps the row of [title] in chart [chart] (spinner position) and opens the details with the started intent. */
    private fun details(title: String, chart: Int = 0): AnimeInfo {
        val main = launch(MainActivity::class.java)
        openTab(main, R.string.menu_charts)
        waitFor { main.findViewById<RecyclerView>(R.id.charts_recycler)?.childCount ?: 0 > 0 }
        // Picked once the first chart has come, as a user would.
        if (chart > 0) main.findViewById<PowerSpinnerView>(R.id.spinnerCharts).selectItemByIndex(chart)
        val list = main.findViewById<RecyclerView>(R.id.charts_recycler)
        var row: View? = null
        waitFor { row = (0 until list.childCount).map { list.getChildAt(it) }.find { it.findViewById<TextView>(R.id.thum_anime_title).text == title }; row != null }
        row!!.findViewById<View>(R.id.top_background).performClick()
        return launchNext(main) as AnimeInfo
    }

    /** Selects tab [i] and returns its page once made. */
    private fun tab(a: AnimeInfo, i: Int) = selectPage(a.findViewById(R.id.tab_layout), a.supportFragmentManager, i).requireView()

    /** Waits for [list] to fill and returns the texts [id] shows in its rows. */
    private fun rows(list: RecyclerView, id: Int): List<String> {
        waitFor { list.adapter!!.itemCount > 0 }
        return rowTexts(list, id)
    }

    /** Picasso puts its own drawable in only once the image has arrived (the placeholder and error ones are not). */
    private fun loaded(v: ImageView) = v.drawable?.javaClass?.simpleName == "PicassoDrawable"

    @Test
    fun detailsShowTheShowAndTheBannerWhoseTapOpensItAndUpCloses() {
        val a = details(starfall.title)
        assertEquals(starfall.title, a.findViewById<TextView>(R.id.info_title).text)
        assertEquals("${starfall.score}", a.findViewById<TextView>(R.id.anime_avg_score).text)
        assertEquals(starfall.type, a.findViewById<TextView>(R.id.anime_info_type).text)
        waitFor { loaded(a.findViewById(R.id.detail_movie_cover)) && loaded(a.findViewById(R.id.detail_movie_img)) }
        // Unpaid (no purchase stored), so the English banner shows.
        val banner = a.findViewById<ImageView>(R.id.myAffilates)
        waitFor { banner.visibility == View.VISIBLE && loaded(banner) }
        banner.performClick()
        assertOpened(a, data.banners.getValue("en").url)
        a.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(a.isFinishing)
    }

    @Test
    fun overviewShowsTheSynopsisAndTheFacts() {
        val e = starfall
        val v = tab(details(e.title), 0)
        val rank = data.anime.filter { it.score != null }.sortedByDescending { it.score }.indexOf(e) + 1
        assertEquals(e.synopsis, v.findViewById<ExpandableTextView>(R.id.overView_txt).text.toString())
        assertEquals(listOf(e.genres.joinToString("") { "$it;" }, e.studios.joinToString("") { data.studios[it] + ";" },
            e.jp, e.status, "$rank", "${e.eps}", e.from!!.take(4), e.airedString(), "${e.score}", e.rating, "${e.dur}", e.source),
            listOf(R.id.title_genres, R.id.title_studio, R.id.title_jpanese, R.id.title_status, R.id.title_rank,
                R.id.title_episodes, R.id.title_year, R.id.title_aired, R.id.title_score, R.id.title_rating,
                R.id.title_duration, R.id.title_source).map { textOf(v, it) })
    }

    @Test
    fun similarListsTheRecommendationsAndATapOpensOne() {
        val e = starfall
        val a = details(e.title)
        val grid = tab(a, 1) as RecyclerView
        // Same first genre and type, nearest score first, at most 12.
        val recs = data.anime.filter { it.genres.contains(e.genres[0]) && it.type == e.type }
            .sortedBy { r -> r.score?.let { abs(it - e.score!!) } ?: Double.MAX_VALUE }.take(12).map { it.title }
        assertEquals(recs, rows(grid, R.id.thum_title))
        rowView(grid, 1).findViewById<View>(R.id.thumbnail).performClick()
        val next = launchNext(a)
        assertEquals(recs[1], next.findViewById<TextView>(R.id.info_title).text)
    }

    @Test
    fun episodesShowTheFirstTenAndATapSearchesTheEpisode() {
        val a = details(starfall.title)
        val page = tab(a, 2)
        val list = page.findViewById<RecyclerView>(R.id.episodes_recycler)
        assertEquals((1..10).map { "$it" }, rows(list, R.id.thum_score))
        assertEquals(a.getString(R.string.Episodes) + " 3", textOf(rowView(list, 2), R.id.thum_title))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.loadMoreEp).visibility)
        rowView(list, 2).findViewById<View>(R.id.thumbnail).performClick()
        assertOpened(a, "https://www.google.com/search?q=Starfall%20Courier%20 episode%20 3%20watch%20 ")
    }

    @Test
    fun promoListsTheVideosAndATapOpensOne() {
        val a = details(starfall.title)
        val list = tab(a, 3).findViewById<RecyclerView>(R.id.promo_recycler)
        assertEquals(starfall.promos.map { it.title }, rows(list, R.id.thum_title))
        rowView(list, 1).findViewById<View>(R.id.thumbnail).performClick()
        assertOpened(a, starfall.promos[1].video)
    }

    @Test
    fun watchOnListsTheServicesAndATapOpensOne() {
        val a = details(starfall.title)
        val list = tab(a, 4).findViewById<RecyclerView>(R.id.whereToWatch_recycler)
        val services = starfall.streams.map { data.services[it] }
        assertEquals(services.map { it.name }, rows(list, R.id.thum_title_whereToWatch))
        rowView(list, 1).findViewById<View>(R.id.container_whereWatch).performClick()
        assertOpened(a, services[1].url + starfall.id)
    }

    /** Ten episodes a page; Load more adds the next page, the last one ends at the last episode, then it goes. */
    @Test
    fun episodePagesEndAtTheLastEpisode() {
        // 25 episodes (top airing), and 1 episode (first of the top anime chart).
        for ((title, chart) in listOf("Wild Pitch" to 0, "The Quiet Lighthouse" to 3)) {
            val eps = data.anime.first { it.title == title }.eps!!
            val page = tab(details(title, chart), 2)
            val list = page.findViewById<RecyclerView>(R.id.episodes_recycler)
            val more = page.findViewById<View>(R.id.loadMoreEp)
            for (n in 1..eps / 10 + 2) {
                val shown = (1..minOf(10 * n, eps)).map { "$it" }
                assertEquals(title, shown, rows(list, R.id.thum_score))
                if (more.visibility != View.VISIBLE) break
                more.performClick()
            }
            assertEquals(title, View.GONE, more.visibility)
        }
    }
}
