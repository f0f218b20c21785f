/*
 * Robolectric tests that drive MainActivity's Seasons and Charts tabs against the replacement
 * server and compare what each list shows with rows worked out from stubs/backend/data.json. Each
 * test opens a tab or a Seasons page through the shared helpers and runs the main looper until a
 * list reaches the expected size. It then turns both the JSON entries and the shown rows into the
 * same lists of texts and compares them. Season, TBA and chip lists keep file order, while charts
 * and the archive sort by score, highest first. Tests that change the default time zone or the
 * animechart.server property put them back in finally, since later tests in the same JVM read
 * them.
 */
package com.pelvotia.AnimeChart

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import backend.StubBackend
import com.google.gson.JsonObject
import com.google.gson.Gson
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Classes.TinyDB
import com.pelvotia.AnimeChart.Fragments.ChartsSelector
import com.pelvotia.AnimeChart.Fragments.Seasons
import com.skydoves.powerspinner.PowerSpinnerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.TimeZone

/** Archive, a season page, TBA, News (Seasons tab pages) and Charts, against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class SeasonsChartsTest {
    /**
     * JUnit makes a new instance for each test, so every test parses its own copy and the archive
     * test's additions stay within that test.
     */
    private val data = Gson().fromJson(File("stubs/backend/data.json").readText(), JsonObject::class.java)
    /**
     * This is a snapshot list: entries added to data["anime"] later are not in it, which is why
     * the archive test builds its own list.
     */
    private val anime = data["anime"].asJsonArray.map { it.asJsonObject }
    /**
     * Gives null for a missing key or a JSON null; a number comes back as its text, so the id
     * 60118 reads as "60118".
     */
    private fun JsonObject.s(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asString
    /**
     * Null for an unrated show; the sorts below map that to -1.0 so unrated shows go last.
     */
    private fun JsonObject.score() = get("score")?.takeUnless { it.isJsonNull }?.asDouble
    private fun JsonObject.genres() = getAsJsonArray("genres").map { it.asString }
    /**
     * The resource id the ImageView's drawable was created from, read through Robolectric's
     * shadow, or 0 when no drawable is set, which matches band 0 for an unrated show.
     */
    private fun icon(v: View, id: Int) = v.findViewById<ImageView>(id).drawable?.let { shadowOf(it).createdFromResId } ?: 0

    private fun tab(title: Int) = launch(MainActivity::class.java).also { openTab(it, title) }

    /**
     * Page indexes used in these tests: 0 archive, 1 seasons_recylcer_fav, 2 to 5 winter to fall,
     * 6 TBA, 7 news.
     */
    private fun seasonsPage(i: Int) =
        selectPage(tab(R.string.menu_seasons).supportFragmentManager.findFragmentById(R.id.main_layout) as Seasons, R.id.tab_layout_seasons, i)

    /**
     * Only attached rows count, and they are sorted by adapter position because child order need
     * not follow adapter order once rows are recycled.
     */
    private fun shown(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }.sortedBy { rv.getChildAdapterPosition(it) }

    /** A season card as SeasonAdapter shows it, and as it should show [e] (airing time in the device's zone). */
    private fun card(v: View) = listOf(R.id.thum_title_season, R.id.thum_airing, R.id.thum_source, R.id.thum_episodes,
        R.id.item_genres_season, R.id.score_p).map { textOf(v, it) } + icon(v, R.id.feedback_score)

    /**
     * The airing time is read in UTC+9 and shown in the device zone. A missing time counts as
     * midnight, and a missing "from" shows the TBA string. For example, 22:30 at +9 is 13:30 UTC,
     * which shows as 19:00 in Kolkata (+5:30) on the same day.
     */
    private fun card(e: JsonObject): List<Any?> {
        val airing = e.s("from")?.let { LocalDate.parse(it).atTime(LocalTime.parse(e.s("time") ?: "00:00")).atZone(ZoneOffset.ofHours(9)) }
            ?.withZoneSameInstant(ZoneId.systemDefault())?.format(DateTimeFormatter.ofPattern("d/M/yyyy  HH:mm")) ?: RuntimeEnvironment.getApplication().getString(R.string.tba)
        // Score bands: the score times ten, rounded; up to 50, up to 70, above 70.
        val due = e.score()?.let { Math.round(10 * it).toInt() }
        // For example, 6.96 becomes 69.6 and rounds to 70, giving the neutral face; 7.05 becomes
        // 70.5 and rounds to 71, giving the satisfied face.
        val band = when {
            due == null -> 0
            due <= 50 -> R.drawable.ic_baseline_sentiment_very_dissatisfied_24
            due <= 70 -> R.drawable.ic_baseline_sentiment_neutral_24
            else -> R.drawable.ic_baseline_sentiment_satisfied_alt_24
        }
        // The same order as the view-side card: title, airing, type, episodes or "N/A", first
        // genre only, "71%" or an empty string, and the icon id.
        return listOf(e.s("title"), airing, e.s("type"), e.s("eps") ?: "N/A", e.genres()[0], due?.let { "$it%" } ?: "", band)
    }

    /**
     * Passing false leaves the query unsubmitted, so only the SearchView's text-change path runs.
     */
    private fun search(page: Fragment, id: Int, query: String) = page.requireView().findViewById<SearchView>(id).setQuery(query, false)

    @Test
    fun seasonPageShowsTheSeasonWithChipsAndSearch() {
        // The old default is kept so that finally can restore it for other tests in the JVM.
        val zone = TimeZone.getDefault()
        // A zone east of UTC where every summer show airs in the afternoon or evening.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            val page = seasonsPage(4)
            val rv = page.requireView().findViewById<RecyclerView>(R.id.seasons_recylcer_summer)
            val chips = page.requireView().findViewById<RecyclerView>(R.id.filter_recycler_summer)
            val summer = anime.filter { it.s("season") == "summer" }
            fun check(expected: List<JsonObject>) {
                // Both counts must match, because the adapter can already hold the new rows before
                // layout attaches them, or the other way round.
                waitFor { rv.childCount == expected.size && rv.adapter!!.itemCount == expected.size }
                assertEquals(expected.map { card(it) }, shown(rv).map { card(it) })
            }
            check(summer)
            // The expected chips are "Any genre", each distinct first genre in file order, then
            // "Score".
            val chipNames = listOf("Any genre") + summer.map { it.genres()[0] }.distinct() + "Score"
            assertEquals(chipNames, shown(chips).map { (it as TextView).text })
            // The expected list filters on the first genre only, so a show whose later genre is
            // Action must not appear.
            shown(chips).first { (it as TextView).text == "Action" }.performClick()
            check(summer.filter { it.genres()[0] == "Action" })
            shown(chips).first { (it as TextView).text == "Any genre" }.performClick()
            check(summer)
            assertEquals(chipNames, shown(chips).map { (it as TextView).text })
            // The query is upper case but the expected titles contain "Hollow", so the search must
            // ignore case.
            search(page, R.id.summer_search, "HOLLOW")
            check(summer.filter { it.s("title")!!.contains("Hollow") })
            // An empty query must bring back the whole season.
            search(page, R.id.summer_search, "")
            check(summer)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun tbaPageShowsTheUndatedShowsAndSearch() {
        val page = seasonsPage(6)
        val rv = page.requireView().findViewById<RecyclerView>(R.id.seasons_recylcer_TBA)
        // TBA holds shows that are not yet aired and have no season.
        val tba = anime.filter { it.s("status") == "Not yet aired" && it.s("season") == null }
        waitFor { rv.childCount == tba.size }
        assertEquals(tba.map { card(it) }, shown(rv).map { card(it) })
        // The unrated show is drawn on the card that showed the rated one.
        for (word in listOf("PITCH", "umbra")) {
            // Both words are compared ignoring case, the way the page's search must match.
            search(page, R.id.upcoming_search, word)
            val hits = tba.filter { it.s("title")!!.contains(word, true) }
            // After each query the old row count shrinks or grows, so the adapter and the attached
            // children are both awaited.
            waitFor { rv.childCount == hits.size && rv.adapter!!.itemCount == hits.size }
            assertEquals(hits.map { card(it) }, shown(rv).map { card(it) })
        }
    }

    @Test
    fun newsListOpensTheTappedArticle() {
        val page = seasonsPage(7)
        val rv = page.requireView().findViewById<RecyclerView>(R.id.news_recycler)
        // The expected news order is newest first.
        val news = data["news"].asJsonArray.map { it.asJsonObject }.sortedByDescending { Instant.parse(it.s("date")) }
        waitFor { rv.childCount == news.size }
        // Dates are expected in RFC 1123 form at UTC.
        assertEquals(news.map { listOf(it.s("title"), DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.parse(it.s("date")).atOffset(ZoneOffset.UTC))) },
            shown(rv).map { listOf(textOf(it, R.id.thum_news_episode_name), textOf(it, R.id.thum_time_news)) })
        // The second row is tapped so that a wrong pairing of rows and links would show, which
        // tapping the first row could not reveal.
        shown(rv)[1].findViewById<View>(R.id.container_news).performClick()
        assertOpened(page.requireActivity(), news[1].s("link"))
    }

    @Test
    fun chartsShowTheFirstChartThenTheChosenOneAndOpenDetails() {
        val activity = tab(R.string.menu_charts)
        val view = (activity.supportFragmentManager.findFragmentById(R.id.main_layout) as ChartsSelector).requireView()
        val rv = view.findViewById<RecyclerView>(R.id.charts_recycler)
        fun check(keep: (JsonObject) -> Boolean): List<JsonObject> {
            // The rank text is the position plus one, taken after sorting by score with unrated
            // shows last.
            val chart = anime.filter(keep).sortedByDescending { it.score() ?: -1.0 }
            waitFor { rv.childCount == chart.size }
            assertEquals(chart.mapIndexed { i, e -> listOf("${i + 1}", e.s("title")) },
                shown(rv).map { listOf(textOf(it, R.id.thum_title_score), textOf(it, R.id.thum_anime_title)) })
            return chart
        }
        // The first chart is expected to list the shows that are currently airing.
        check { it.s("status") == "Currently Airing" }
        // Spinner index 5 is expected to be the OVA chart.
        view.findViewById<PowerSpinnerView>(R.id.spinnerCharts).selectItemByIndex(5)
        val ova = check { it.s("type") == "OVA" }
        // The detail screen must receive the AnimeModel of that second OVA, with its mal_id equal
        // to the JSON id.
        shown(rv)[1].findViewById<View>(R.id.top_background).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AnimeInfo::class.java.name, intent.component!!.className)
        assertEquals(ova[1].s("id")!!.toInt(), (intent.getSerializableExtra("anime") as AnimeModel).mal_id)
    }

    /** Charts and TBA keep their fragment when their view is made again: the reload shows each row once. */
    @Test
    fun chartsAndTbaShowTheirRowsOnceWhenTheirViewIsMadeAgain() {
        val charts = tab(R.string.menu_charts).supportFragmentManager.findFragmentById(R.id.main_layout)!!
        // Pairs each page with its list and its progress bar: Charts, then the TBA page.
        for ((page, ids) in listOf(charts to (R.id.charts_recycler to R.id.chart_prg), seasonsPage(6) to (R.id.seasons_recylcer_TBA to R.id.PrgTBA))) {
            val rv = page.requireView().findViewById<RecyclerView>(ids.first)
            waitFor { rv.adapter!!.itemCount > 0 }
            val count = rv.adapter!!.itemCount
            val again = recreateView(page)
            // The reload counts as finished once the progress bar stops showing; a count larger
            // than before would mean rows were appended twice.
            waitFor { again.findViewById<View>(ids.second).visibility != View.VISIBLE }
            assertEquals(count, again.findViewById<RecyclerView>(ids.first).adapter!!.itemCount)
        }
    }

    /** Two charts picked before either has come: only the last one's rows show, not both charts'. */
    @Test
    fun chartsShowOnlyTheLastPickedChart() {
        val view = tab(R.string.menu_charts).supportFragmentManager.findFragmentById(R.id.main_layout)!!.requireView()
        val rv = view.findViewById<RecyclerView>(R.id.charts_recycler)
        waitFor { rv.adapter!!.itemCount > 0 }
        // The second pick comes before either reply, so the earlier one arrives late.
        view.findViewById<PowerSpinnerView>(R.id.spinnerCharts).apply { selectItemByIndex(3); selectItemByIndex(5) }
        waitFor { view.findViewById<View>(R.id.chart_prg).visibility != View.VISIBLE }
        // Time for the other reply to come too.
        Thread.sleep(500)
        waitFor { true }
        val ova = anime.filter { it.s("type") == "OVA" }.sortedByDescending { it.score() ?: -1.0 }.map { it.s("title") }
        // Exactly the OVA rows, meaning the late reply for index 3 added nothing.
        assertEquals(ova.size, rv.adapter!!.itemCount)
        assertEquals(ova, shown(rv).map { textOf(it, R.id.thum_anime_title) })
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp")
    fun archiveFiltersWithItsSpinnersAndPagesOnScroll() {
        // The data holds too few shows for a second page: a server of its own adds 45 finished Action TV shows.
        val base = anime.first { it.s("id") == "60118" }
        // The clones get ids 70001 to 70045 and scores 7.01 to 7.45, for example i = 45 gives 7 +
        // 0.45.
        for (i in 1..45) data["anime"].asJsonArray.add(base.deepCopy().apply {
            addProperty("id", 70000 + i); addProperty("title", "Archive $i"); addProperty("score", 7 + i / 100.0)
        })
        // Includes the clones, unlike anime.
        val all = data["anime"].asJsonArray.map { it.asJsonObject }
        val file = File.createTempFile("archive", ".json").apply { writeText(data.toString()); deleteOnExit() }
        val backend = StubBackend(file)
        // Reading Server.url starts the shared server and keeps its address so finally can point
        // the app back at it.
        val url = Server.url
        // start() returns the new server's address, and the app reads this property to reach it.
        System.setProperty("animechart.server", backend.start())
        try {
            val view = seasonsPage(0).requireView()
            val rv = view.findViewById<RecyclerView>(R.id.topRated)
            fun titles(): List<String> {
                @Suppress("UNCHECKED_CAST") val a = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
                // Each position is bound into a fresh holder of view type 0, so rows that are off
                // screen are read without scrolling.
                return (0 until a.itemCount).map { i -> textOf(a.createViewHolder(rv, 0).also { a.bindViewHolder(it, i) }.itemView, R.id.thum_title) }
            }
            // The genre may be any of a show's genres, the type is compared ignoring case, an
            // unrated show counts as -1 and fails any rating, and the status must match exactly.
            fun expect(g: String, t: String, r: Int, s: String) = all.filter {
                g in it.genres() && it.s("type").equals(t, true) && (it.score() ?: -1.0) >= r && it.s("status") == s
            }.sortedByDescending { it.score() }.map { it.s("title") }
            // Defaults Action, Tv, 7, Finished Airing: 47 shows, loaded 20 at a time as the grid nears its end.
            val first = expect("Action", "Tv", 7, "Finished Airing")
            // The first page holds 20 rows, so loading all 47 takes three pages: 20, 20 and 7.
            waitFor { rv.adapter!!.itemCount >= 20 }
            assertEquals(first.take(20), titles().take(20))
            val cells = shown(rv).take(4).map { it.top to it.left }
            // Cells 0 and 2 share a row, 1 is to the right of 0, and 3 starts the next row, so the
            // grid has three columns.
            assertTrue(cells[0].first == cells[2].first && cells[0].second < cells[1].second && cells[3].first > cells[0].first)
            // Each turn scrolls to the end to trigger the next page until all shows are loaded.
            waitFor { rv.scrollBy(0, 10000); rv.adapter!!.itemCount == first.size }
            assertEquals(first, titles())
            // Each spinner writes its own filter and the grid reloads from the first page.
            fun pick(id: Int, index: Int, expected: List<String?>) {
                view.findViewById<PowerSpinnerView>(id).selectItemByIndex(index)
                waitFor { rv.adapter!!.itemCount == expected.size }
                assertEquals(expected, titles())
            }
            // Each pick keeps the earlier ones: status index 1 Currently Airing, rating index 3
            // for 8, genre index 4 Fantasy, type index 1 Movie.
            pick(R.id.spinnerTv_status, 1, expect("Action", "Tv", 7, "Currently Airing"))
            pick(R.id.spinnerTv_rating, 3, expect("Action", "Tv", 8, "Currently Airing"))
            pick(R.id.spinnerTv_genres, 4, expect("Fantasy", "Tv", 8, "Currently Airing"))
            pick(R.id.spinnerTv_type, 1, expect("Fantasy", "Movie", 8, "Currently Airing"))
        } finally {
            // The property is restored before the server stops, so no later request goes to the
            // stopped server.
            System.setProperty("animechart.server", url)
            backend.stop()
        }
    }

    /** The text of view [id] in each row of [rv]'s adapter, bound apart (a view made again is not laid out). */
    private fun bound(rv: RecyclerView, id: Int): List<String> {
        @Suppress("UNCHECKED_CAST") val a = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until a.itemCount).map { i -> textOf(a.createViewHolder(rv, 0).also { a.bindViewHolder(it, i) }.itemView, id) }
    }

    /**
     * Listed in the order winter, spring, summer, fall, matching pages 2 to 5.
     */
    private val seasonLists = listOf(R.id.seasons_recylcer_Winter, R.id.seasons_recylcer_Spring, R.id.seasons_recylcer_summer, R.id.seasons_recylcer_fall)
    private val chipLists = listOf(R.id.filter_recycler_winter, R.id.filter_recycler_spring, R.id.filter_recycler_summer, R.id.filter_recycler_fall)
    private fun current(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.main_layout)!!

    @Test
    fun aPageViewMadeAgainShowsItsRowsOnce() {
        val activity = tab(R.string.menu_seasons)
        // The view with id action is tapped on the first winter row before leaving the tab; rows()
        // below waits for every list, page 1's included, to be non-empty.
        rowView(selectPage(current(activity), R.id.tab_layout_seasons, 2).requireView().findViewById(seasonLists[0]), 0)
            .findViewById<View>(R.id.action).performClick()
        openTab(activity, R.string.menu_charts)
        // Coming back through Charts gives a new Seasons fragment, whose pages then load again.
        val seasons = openTab(activity, R.string.menu_seasons)
        val lists = mapOf(0 to R.id.topRated, 1 to R.id.seasons_recylcer_fav, 7 to R.id.news_recycler) + (2..5).associateWith { seasonLists[it - 2] }
        for ((i, list) in lists) {
            val title = when (i) { 0 -> R.id.thum_title; 7 -> R.id.thum_news_episode_name; else -> R.id.thum_title_season }
            fun rows(v: View): List<String> {
                val rv = v.findViewById<RecyclerView>(list)
                // The rows are read only after the list has items and no progress bar in the page
                // is visible.
                waitFor { rv.adapter!!.itemCount > 0 && views(v).none { it is ProgressBar && it.visibility == View.VISIBLE } }
                return bound(rv, title)
            }
            val page = selectPage(seasons, R.id.tab_layout_seasons, i)
            // The rows before and after the view is made again must be equal; the message names
            // the page that differs.
            assertEquals("page $i", rows(page.requireView()), rows(recreateView(page)))
        }
    }

    @Test
    fun aChipReplyThatComesAfterThePageWasLeftDoesNotCrash() {
        // Stores time = 1, the same value SettingsRowsTest writes to act as a purchase.
        TinyDB(RuntimeEnvironment.getApplication()).putInt("time", 1)
        val activity = tab(R.string.menu_seasons)
        // A genre chip, then Score; no server answers, and the user leaves the page before the failure comes.
        for (score in listOf(false, true)) {
            // The second round uses a new Seasons fragment, reached by way of Charts.
            val seasons = if (score) openTab(activity, R.string.menu_charts).let { openTab(activity, R.string.menu_seasons) } else current(activity)
            for (i in 2..5) {
                val page = selectPage(seasons, R.id.tab_layout_seasons, i)
                val chips = page.requireView().findViewById<RecyclerView>(chipLists[i - 2])
                // More than two chips means at least one genre chip besides "Any genre" and
                // "Score".
                waitFor { chips.adapter!!.itemCount > 2 }
                // Index 1 is the first genre chip, and the last index is "Score".
                val chip = rowView(chips, if (score) chips.adapter!!.itemCount - 1 else 1)
                // Nothing listens on port 1, so the request this click starts fails; the property
                // is set only around the click.
                System.setProperty("animechart.server", "http://127.0.0.1:1/")
                chip.performClick()
                System.setProperty("animechart.server", Server.url)
                // The page is removed before the failure is delivered; pause then lets it arrive,
                // and the test passes if nothing throws.
                page.parentFragmentManager.beginTransaction().remove(page).commitNow()
                pause()
            }
        }
    }

    @Test
    fun aLateReplyForAnEarlierChoiceAddsNothing() {
        val seasons = current(tab(R.string.menu_seasons))
        fun check(rv: RecyclerView, title: Int, expected: List<String?>) {
            // Waiting only for at least the expected count, then pausing, gives a late reply for
            // the first choice time to add rows that the exact comparison would catch.
            waitFor { rv.adapter!!.itemCount >= expected.size }
            pause()
            assertEquals(expected, rowTexts(rv, title))
        }
        // Archive: genre Comedy, then at once Sci-Fi, with the default type, rating and status.
        val archive = selectPage(seasons, R.id.tab_layout_seasons, 0).requireView()
        val grid = archive.findViewById<RecyclerView>(R.id.topRated)
        waitFor { grid.adapter!!.itemCount > 0 }
        // Index 2 is Comedy and index 8 is Sci-Fi, picked back to back.
        archive.findViewById<PowerSpinnerView>(R.id.spinnerTv_genres).apply { selectItemByIndex(2); selectItemByIndex(8) }
        check(grid, R.id.thum_title, anime.filter {
            "Sci-Fi" in it.genres() && it.s("type").equals("Tv", true) && (it.score() ?: 0.0) >= 7 && it.s("status") == "Finished Airing"
        }.sortedByDescending { it.score() }.map { it.s("title") })
        // Season pages: the first genre chip, then at once the second.
        for ((i, season) in listOf("winter", "spring", "summer", "fall").withIndex()) {
            val page = selectPage(seasons, R.id.tab_layout_seasons, i + 2).requireView()
            val chips = page.findViewById<RecyclerView>(chipLists[i])
            // More than three chips means two genre chips besides "Any genre" and "Score".
            waitFor { chips.adapter!!.itemCount > 3 }
            val (first, second) = listOf(1, 2).map { rowView(chips, it).findViewById<TextView>(R.id.btn_filter_item) }
            first.performClick()
            second.performClick()
            // The expected rows are in file order and take the second chip's genre as their first
            // genre.
            check(page.findViewById(seasonLists[i]), R.id.thum_title_season,
                anime.filter { it.s("season") == season && it.genres()[0] == second.text.toString() }.map { it.s("title") })
        }
    }
}
