package com.pelvotia.AnimeChart

import android.app.AlarmManager
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.pelvotia.AnimeChart.Adapters.FilterAdapter
import com.pelvotia.AnimeChart.Classes.TinyDB
import com.pelvotia.AnimeChart.Fragments.Schedule
import com.pelvotia.AnimeChart.Fragments.days.rssEpisodes
import com.pelvotia.AnimeChart.Fragments.days.sunday
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters
import java.util.TimeZone
import kotlin.math.abs

/** Today and the weekday pages of the Schedule tab, against the replacement server's data. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class ScheduleDaysTest {
    private val deviceZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(deviceZone)

    class Show(val title: String, val time: LocalTime, val genre: String, val jstDay: DayOfWeek)

    /** The schedule rule: airing shows whose JST broadcast falls on [day] once moved to [offset], by time. */
    private fun schedule(day: DayOfWeek, offset: ZoneOffset): List<Show> =
        JsonParser().parse(File("stubs/backend/data.json").readText()).asJsonObject["anime"].asJsonArray
            .map { it.asJsonObject }.filter { it["status"].asString == "Currently Airing" && it.has("time") }
            .map { e ->
                val jstDay = DayOfWeek.valueOf(e["day"].asString.uppercase())
                val at = LocalDate.of(2024, 1, 1).plusDays(jstDay.ordinal.toLong()) // a Monday
                    .atTime(LocalTime.parse(e["time"].asString)).atOffset(ZoneOffset.ofHours(9)).withOffsetSameInstant(offset)
                at to Show(e["title"].asString, at.toLocalTime(), e["genres"].asJsonArray[0].asString, jstDay)
            }.filter { it.first.dayOfWeek == day }.sortedBy { it.second.time }.map { it.second }

    /** UTC+[hours], half an hour more when needed to keep the local minute in 15..44 (no hour turns meanwhile). */
    private fun offset(hours: Int) = ZoneOffset.ofTotalSeconds(hours * 3600 + if (OffsetDateTime.now(ZoneOffset.UTC).minute in 15..44) 0 else 1800)

    /** Sets the device zone to [offset]. */
    private fun use(offset: ZoneOffset) = offset.also { TimeZone.setDefault(TimeZone.getTimeZone("GMT" + it.id)) }

    /** Page [i] of the Schedule tab, selected through its tab, once its view exists. */
    private fun page(activity: MainActivity, i: Int) =
        selectPage(activity.supportFragmentManager.findFragmentById(R.id.main_layout) as Schedule, R.id.tab_layout, i)

    private fun titles(list: RecyclerView) = rowTexts(list, R.id.thum_title)

    private fun timeText(t: LocalTime, zone: String) =
        "%02d:%02d %s (%s)".format(t.hour, t.minute, if (t.hour < 12) "AM" else "PM", zone)

    /** Types [query] into the page's search box and waits for the rows whose title contains it. */
    private fun search(page: Fragment, box: Int, list: RecyclerView, query: String, all: List<Show>) {
        val hits = all.filter { it.title.contains(query, true) }.map { it.title }
        page.view!!.findViewById<SearchView>(box).setQuery(query, false)
        waitFor { list.adapter!!.itemCount == hits.size }
        assertEquals(hits, titles(list))
    }

    /** The countdown counts to the show on its page's [day], next week once its time that day has passed. */
    private fun assertCountdown(text: String, show: Show, day: DayOfWeek, offset: ZoneOffset) {
        val now = OffsetDateTime.now(offset)
        var ahead = (day.value - now.dayOfWeek.value).mod(7L)
        if (ahead == 0L && now.toLocalTime() > show.time) ahead = 7
        val (d, h, m, s) = Regex("(-?\\d+) days (-?\\d+) hours (-?\\d+) min (-?\\d+) sec").find(text)!!.destructured
        val shown = ((d.toLong() * 24 + h.toLong()) * 60 + m.toLong()) * 60 + s.toLong()
        assertTrue(text, abs(shown - Duration.between(now, now.with(show.time).withSecond(0).plusDays(ahead)).seconds) < 30)
    }

    @Test
    fun todayListsTheDaysShowsWithTimeAndCountdownAndSearchesByTitle() {
        val offset = use((0..12).map { offset(it) }.first { schedule(OffsetDateTime.now(it).dayOfWeek, it).size > 1 })
        val all = schedule(OffsetDateTime.now(offset).dayOfWeek, offset)
        var activity = launch(MainActivity::class.java)
        var today = page(activity, 0)
        var list = today.view!!.findViewById<RecyclerView>(R.id.scheduleRecycle_today)
        waitFor { list.adapter!!.itemCount == all.size }
        val zoneId = TimeZone.getDefault().id
        rowFields(list, R.id.thum_title, R.id.thum_time, R.id.counter).zip(all).forEach { (row, show) ->
            assertEquals(listOf(show.title, timeText(show.time, zoneId)), row.take(2))
            assertCountdown(row[2], show, OffsetDateTime.now(offset).dayOfWeek, offset)
        }
        search(today, R.id.today_search, list, all.last().title.take(6).uppercase(), all)
        assertTrue(list.adapter!!.itemCount < all.size)
        search(today, R.id.today_search, list, "", all)

        // With the JST setting the device's day is asked for at +09:00 and the rows say JST.
        TinyDB(activity).putString("timeZone", "JST")
        activity = launch(MainActivity::class.java)
        today = page(activity, 0)
        list = today.view!!.findViewById(R.id.scheduleRecycle_today)
        val jst = schedule(OffsetDateTime.now(offset).dayOfWeek, ZoneOffset.ofHours(9))
        waitFor { list.adapter!!.itemCount == jst.size }
        assertEquals(jst.map { listOf(it.title, timeText(it.time, "JST")) }, rowFields(list, R.id.thum_title, R.id.thum_time))
    }

    @Test
    fun todayButtonsKeepTheAiredNextAndSubbedWindowsOfTheCurrentHour() {
        val activity = launch(MainActivity::class.java)
        val today = page(activity, 0).view!!
        val list = today.findViewById<RecyclerView>(R.id.scheduleRecycle_today)
        waitFor { today.findViewById<View>(R.id.todayPrg).visibility != View.VISIBLE }
        // The device zone decides where today starts and ends; a zone is tried when it gives some window
        // a case not seen yet (empty, with its notice; narrower than the day; the whole day).
        val covered = HashSet<String>()
        for (offset in (-11..12).map { offset(it) }) {
            val now = OffsetDateTime.now(offset)
            val all = schedule(now.dayOfWeek, offset)
            val windows = listOf(
                Triple(R.id.btn_today_aired, all.filter { it.time.hour < now.hour }, R.string.no_aired),
                Triple(R.id.btn_today_next, all.filter { it.time.hour - now.hour in 0..3 }, R.string.no_next),
                Triple(R.id.btn_today_sub, all.filter { it.time.hour + 2 < now.hour }, R.string.no_sub))
            if (all.isEmpty() || !covered.addAll(windows.map { (b, keep) -> "$b ${keep.isEmpty()} ${keep.size < all.size}" })) continue
            use(offset)
            for ((button, keep, none) in windows + Triple(R.id.btn_today_all, all, 0)) {
                val toasts = ShadowToast.shownToastCount()
                today.findViewById<View>(button).performClick()
                waitFor { if (keep.isEmpty()) ShadowToast.shownToastCount() > toasts else list.adapter!!.itemCount == keep.size }
                assertEquals(keep.map { it.title }, titles(list))
                if (keep.isEmpty()) assertTrue(latestToast()!!.endsWith(activity.getString(none)))
                assertEquals(ContextCompat.getColor(activity, R.color.white), today.findViewById<TextView>(button).currentTextColor)
            }
        }
    }

    @Test
    fun weekdayPagesShowTheirDayMovedToTheDeviceZoneWithGenreChipsAndSearch() {
        val offset = use(offset(5))
        val sun = schedule(DayOfWeek.SUNDAY, offset)
        // A show broadcast early Monday in JST falls on Sunday evening here.
        assertTrue(sun.any { it.jstDay == DayOfWeek.MONDAY && it.time.hour >= 18 })
        val activity = launch(MainActivity::class.java)
        val page = page(activity, 8) as sunday
        val list = page.view!!.findViewById<RecyclerView>(R.id.scheduleRecycle_sunday)
        waitFor { list.adapter!!.itemCount == sun.size }
        rowFields(list, R.id.thum_title, R.id.thum_time, R.id.counter).zip(sun).forEach { (row, show) ->
            assertEquals(listOf(show.title, timeText(show.time, "GMT" + offset.id)), row.take(2))
            assertCountdown(row[2], show, DayOfWeek.SUNDAY, offset)
        }

        // Chips: "Any genre", each listed first genre once, then the premium ones.
        val chips = page.view!!.findViewById<RecyclerView>(R.id.filter_recycler_sun)
        val listed = activity.resources.getStringArray(R.array.genres)
        val expected = listOf("Any genre") + sun.map { it.genre }.filter { it in listed }.distinct() +
                activity.resources.getStringArray(R.array.premium_filter)
        waitFor { chips.adapter!!.itemCount == expected.size }
        assertEquals(expected, rowTexts(chips, R.id.btn_filter_item))
        page.addFilter(sun[0].genre)
        page.addFilter("Isekai")
        assertEquals(expected.size, chips.adapter!!.itemCount)

        search(page, R.id.sunday_search, list, sun[0].title.take(5).lowercase(), sun)
        search(page, R.id.sunday_search, list, "", sun)
        chips.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val genre = sun.filter { it.genre == expected[1] }
        waitFor { list.adapter!!.itemCount == genre.size }
        assertEquals(genre.map { it.title }, titles(list))

        // The Monday page no longer holds that show.
        val mon = page(activity, 2).view!!.findViewById<RecyclerView>(R.id.scheduleRecycle_monday)
        val monday = schedule(DayOfWeek.MONDAY, offset)
        waitFor { mon.adapter!!.itemCount == monday.size }
        assertEquals(monday.map { it.title }, titles(mon))
    }

    /** With the JST setting and the device's clock 5 to 20 minutes past a show's time on its day, the show
     *  counts down to next week and its reminder is set for a time to come. */
    @Test
    fun aShowMinutesPastItsTimeCountsDownAndRemindsForNextWeek() {
        val utc = LocalDateTime.now(ZoneOffset.UTC)
        val week = 7 * 1440L
        // The show whose day and time plus 12 minutes lie nearest to now; the zone, in quarter hours, moves the clock there.
        val (show, minutes) = DayOfWeek.values().flatMap { schedule(it, ZoneOffset.ofHours(9)) }.map {
            val at = utc.toLocalDate().with(TemporalAdjusters.nextOrSame(it.jstDay)).atTime(it.time).plusMinutes(12)
            it to (Duration.between(utc, at).toMinutes() + week / 2).mod(week) - week / 2
        }.minBy { abs(it.second) }
        use(ZoneOffset.ofTotalSeconds(Math.round(minutes / 15.0).toInt() * 900))
        TinyDB(RuntimeEnvironment.getApplication()).putString("timeZone", "JST")
        val activity = launch(MainActivity::class.java)
        val list = page(activity, 0).view!!.findViewById<RecyclerView>(R.id.scheduleRecycle_today)
        waitFor { list.adapter!!.itemCount > 0 }
        val row = rowView(list, titles(list).indexOf(show.title))
        assertFalse(textOf(row, R.id.counter), textOf(row, R.id.counter).contains("-"))
        row.findViewById<View>(R.id.notify).performClick()
        val alarm = shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertTrue(alarm.triggerAtMs > System.currentTimeMillis())
    }

    /** The page's list of shows (not its chips) and its progress bar, which hides when a reply comes. */
    private fun shows(page: Fragment) = views(page.requireView()).filterIsInstance<RecyclerView>().first { it.adapter !is FilterAdapter }
    private fun progress(page: Fragment) = views(page.requireView()).filterIsInstance<ProgressBar>().first()

    @Test
    fun aPageWhoseViewIsRecreatedListsItsShowsOnce() {
        val activity = launch(MainActivity::class.java)
        for (i in (0..9) - 1) {
            // 9: the episode feed page, which no tab shows, put in the Schedule tab's place.
            val page = if (i < 9) page(activity, i) else rssEpisodes().also {
                activity.supportFragmentManager.beginTransaction().replace(R.id.main_layout, it).commitNow()
            }
            waitFor { progress(page).visibility != View.VISIBLE }
            val before = shows(page).adapter!!.itemCount
            recreateView(page)
            waitFor { progress(page).visibility != View.VISIBLE }
            assertEquals(page.javaClass.simpleName, before, shows(page).adapter!!.itemCount)
        }
    }

    @Test
    fun aFilterFindingNoShowAfterThePageWasLeftDoesNotCrash() {
        TinyDB(RuntimeEnvironment.getApplication()).putInt("time", 1) // premium chips
        // Up to 02:59 no show aired more than two hours before, so Today's Sub button keeps none.
        val offset = use((-11..12).map { offset(it) }.first { OffsetDateTime.now(it).hour <= 2 })
        val hours = mapOf("Morning" to 0..11, "Afternoon" to 12..15, "Evening" to 16..20, "Night" to 21..23)
        val activity = launch(MainActivity::class.java)
        for (i in (0..8) - 1) {
            val page = page(activity, i)
            val bar = progress(page)
            waitFor { bar.visibility != View.VISIBLE }
            // Today's Sub button, or a weekday's time-of-day chip that none of the day's shows falls in.
            val button = if (i == 0) page.requireView().findViewById(R.id.btn_today_sub) else {
                val name = hours.keys.first { h -> schedule(DayOfWeek.of(i - 1), offset).none { it.time.hour in hours[h]!! } }
                val chips = views(page.requireView()).filterIsInstance<RecyclerView>().first { it.adapter is FilterAdapter }
                waitFor { name in rowTexts(chips, R.id.btn_filter_item) }
                rowView(chips, rowTexts(chips, R.id.btn_filter_item).indexOf(name)).findViewById<View>(R.id.btn_filter_item)
            }
            // The server answers nothing while the test holds it: the user taps, then leaves for Seasons.
            synchronized(Server.backend) {
                button.performClick()
                bar.visibility = View.VISIBLE
                openTab(activity, R.string.menu_seasons)
            }
            waitFor { bar.visibility != View.VISIBLE }
            openTab(activity, R.string.menu_calendar)
        }
    }
}
