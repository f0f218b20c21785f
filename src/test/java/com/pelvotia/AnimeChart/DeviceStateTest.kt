/*
 * Robolectric tests cover the reminder buttons on schedule rows, the watch list kept from season
 * rows, the JST/local time-zone setting and the premium filter chips. Helpers find a page's list
 * by its adapter type, copy the shows the adapter holds, and work out when an alarm should ring.
 * Tests tap row buttons, then check the AlarmManager and NotificationManager shadows, the TinyDB
 * entries "alarms", "actions" and "obj", the button drawables and the toasts. Paid behaviour is
 * switched on by writing "time" into TinyDB before launch, and the time-zone test reads the
 * expected rows from serverData.
 */
package com.pelvotia.AnimeChart

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import backend.moveTo
import backend.slot
import com.pelvotia.AnimeChart.Adapters.FilterAdapter
import com.pelvotia.AnimeChart.Adapters.ScheduleViewAdapter
import com.pelvotia.AnimeChart.Adapters.SeasonAdapter
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Classes.TinyDB
import com.skydoves.powerspinner.PowerSpinnerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.time.DayOfWeek
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** Reminders, the watch list, the time-zone setting and the premium chips. */
@RunWith(RobolectricTestRunner::class)
class DeviceStateTest {
    /**
     * Parses broadcast times such as "06:30 PM". Locale.ENGLISH keeps AM/PM parsing independent of
     * the machine's locale.
     */
    private val h12 = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)

    /** The list in [page] whose adapter is a [type], once it has rows. */
    private fun list(page: Fragment, type: Class<*>): RecyclerView {
        // first throws if the page has no list with that adapter type, so a wrong page fails here.
        val list = views(page.requireView()).filterIsInstance<RecyclerView>().first { type.isInstance(it.adapter) }
        waitFor { list.adapter!!.itemCount > 0 }
        return list
    }

    /**
     * The page hosted in main_layout holds the weekday tabs. In these tests, tab 2 is Monday and
     * tab 3 is Tuesday.
     */
    private fun schedule(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.main_layout)!!
    private fun weekday(activity: MainActivity, i: Int) = list(selectPage(schedule(activity), R.id.tab_layout, i), ScheduleViewAdapter::class.java)
    /**
     * The shows are copied into a new ArrayList, so later filtering by the adapter does not change
     * the snapshot a test compares against.
     */
    private fun shows(list: RecyclerView): List<AnimeModel> = ArrayList(when (val a = list.adapter) {
        is ScheduleViewAdapter -> a.schedFilterList
        else -> (a as SeasonAdapter).seasonsFilterList
    })

    /** Opens the Seasons tab afresh (through Charts), as a user coming back to it does. */
    private fun seasons(activity: MainActivity): Fragment {
        // Going through Charts makes Seasons be opened again instead of reused as it was.
        openTab(activity, R.string.menu_charts)
        return openTab(activity, R.string.menu_seasons)
    }

    /** Taps the filter chip [name] of [page] once the chips are built. */
    private fun chip(page: Fragment, name: String) {
        val chips = list(page, FilterAdapter::class.java)
        var at = -1
        waitFor { at = rowTexts(chips, R.id.btn_filter_item).indexOf(name); at >= 0 }
        rowView(chips, at).findViewById<View>(R.id.btn_filter_item).performClick()
    }

    /** When the app's alarm for a show on [day] (Calendar.DAY_OF_WEEK) at [time] rings: that weekday this week or
     *  next, staying on today until the broadcast time has passed. */
    private fun nextBroadcast(time: String, day: Int): Long {
        // Example: on a Wednesday (4), a Monday (2) show is (2 - 4 + 7) % 7 = 5 days ahead. A show
        // on today's weekday whose time has passed moves on 7 days.
        val t = LocalTime.parse(time, h12)
        val now = Calendar.getInstance()
        val at = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, t.hour); set(Calendar.MINUTE, t.minute); set(Calendar.SECOND, 0)
            add(Calendar.DAY_OF_MONTH, (day - now[Calendar.DAY_OF_WEEK] + 7) % 7)
        }
        if (day == now[Calendar.DAY_OF_WEEK] && now.after(at)) at.add(Calendar.DAY_OF_MONTH, 7)
        // Milliseconds are left as they were in now, so callers compare in whole seconds.
        return at.timeInMillis
    }

    @Test
    fun alarmButtonSetsAReminderAndASecondTapCancelsIt() {
        val activity = launch(MainActivity::class.java)
        val monday = weekday(activity, 2)
        val show = shows(monday)[0]
        val button = rowView(monday, 0).findViewById<ImageView>(R.id.notify)
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
        val db = TinyDB(activity)

        button.performClick()
        // single() also proves that one tap schedules exactly one alarm.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(nextBroadcast(show.broadcast.time!!, Calendar.MONDAY) / 1000, alarm.triggerAtMs / 1000)
        // The request code is the show's mal_id, so each show has its own PendingIntent that can
        // be cancelled on its own.
        assertEquals(show.mal_id, shadowOf(alarm.operation).requestCode)
        assertEquals(listOf("${show.mal_id}"), db.getListString("alarms", "0"))
        // While the reminder is set, the button shows the alarm-off icon; a second tap restores
        // the alarm icon.
        assertEquals(R.drawable.ic_baseline_alarm_off_24, shadowOf(button.drawable).createdFromResId)
        assertEquals(activity.getString(R.string.reminderON), latestToast())

        button.performClick()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(emptyList<String>(), db.getListString("alarms", "0"))
        assertEquals(R.drawable.ic_baseline_access_alarm_24, shadowOf(button.drawable).createdFromResId)
        assertEquals(activity.getString(R.string.reminderOFF), latestToast())
    }

    @Test
    fun theReminderBroadcastNotifiesAndDropsOnlyItsShow() {
        val activity = launch(MainActivity::class.java)
        val monday = weekday(activity, 2)
        val first = shows(monday)[0]
        rowView(monday, 0).findViewById<View>(R.id.notify).performClick()
        // A second reminder, set on another page after the first.
        val tuesday = weekday(activity, 3)
        val second = shows(tuesday)[0]
        rowView(tuesday, 0).findViewById<View>(R.id.notify).performClick()

        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Firing only the first show's PendingIntent simulates its alarm ringing.
        alarms.first { shadowOf(it.operation).requestCode == first.mal_id }.operation!!.send()
        // The broadcast is delivered on the main looper, so it is idled before the notifications
        // are read.
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(activity.getString(R.string.notify, first.title), posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The fired show is dropped from "alarms", and the other reminder stays.
        assertEquals(listOf("${second.mal_id}"), TinyDB(activity).getListString("alarms", "0"))
        // The page that set both keeps the dropped show out when it cancels the other.
        rowView(tuesday, 0).findViewById<View>(R.id.notify).performClick()
        // The Tuesday page set both reminders, so the list must end empty and not regain the first
        // show from an old copy.
        assertEquals(emptyList<String>(), TinyDB(activity).getListString("alarms", "0"))
    }

    @Test
    fun watchListShowsTheEmptyMessageOrTheSavedShowsAndSearchNarrowsThem() {
        val activity = launch(MainActivity::class.java)
        // Tab 1 of Seasons is the watch list, and it is empty before anything is saved.
        var watch = selectPage(openTab(activity, R.string.menu_seasons), R.id.tab_layout_seasons, 1).requireView()
        assertEquals(View.VISIBLE, watch.findViewById<View>(R.id.empty_fav).visibility)
        assertEquals(View.GONE, watch.findViewById<View>(R.id.seasons_recylcer_fav).visibility)

        val winter = list(selectPage(seasons(activity), R.id.tab_layout_seasons, 2), SeasonAdapter::class.java)
        val saved = shows(winter).take(2)
        // Tapping the action button on the first two Winter rows saves both shows.
        for (i in 0..1) rowView(winter, i).findViewById<View>(R.id.action).performClick()
        watch = selectPage(seasons(activity), R.id.tab_layout_seasons, 1).requireView()
        val list = watch.findViewById<RecyclerView>(R.id.seasons_recylcer_fav)
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(saved.map { it.title }, rowTexts(list, R.id.thum_title_season))

        // This picks a word of the second title that the first title lacks, ignoring case, so the
        // search should leave only the second show. Sending it in upper case also checks that the
        // search ignores case.
        val word = saved[1].title.split(" ").first { !saved[0].title.contains(it, true) }
        watch.findViewById<SearchView>(R.id.fav_search).setQuery(word.uppercase(), false)
        waitFor { rowTexts(list, R.id.thum_title_season) == listOf(saved[1].title) }
    }

    @Test
    fun seasonRowAddButtonTogglesTheShowOnTheWatchList() {
        val activity = launch(MainActivity::class.java)
        val db = TinyDB(activity)
        fun button(seasons: Fragment) = rowView(list(selectPage(seasons, R.id.tab_layout_seasons, 2), SeasonAdapter::class.java), 0)
            .findViewById<ImageView>(R.id.action)
        fun watchList() = selectPage(seasons(activity), R.id.tab_layout_seasons, 1)
        val winter = list(selectPage(openTab(activity, R.string.menu_seasons), R.id.tab_layout_seasons, 2), SeasonAdapter::class.java)
        val show = shows(winter)[0]

        var add = rowView(winter, 0).findViewById<ImageView>(R.id.action).apply { performClick() }
        // "actions" holds the ids and "obj" holds the models, and both must change together.
        assertEquals(listOf("${show.mal_id}"), db.getListString("actions", "0"))
        assertEquals(listOf(show.mal_id), db.getListObject("obj", AnimeModel::class.java).map { it.mal_id })
        assertEquals(R.drawable.ic_check_circle_green_24dp, shadowOf(add.drawable).createdFromResId)
        assertEquals(activity.getString(R.string.watchingON), latestToast())
        // The watch-list page's parent is the Seasons fragment, which is then reused to reach the
        // Winter tab again.
        val seasons = watchList().also { assertEquals(listOf(show.title), rowTexts(list(it, SeasonAdapter::class.java), R.id.thum_title_season)) }
            .parentFragment!!

        add = button(seasons)
        assertEquals(R.drawable.ic_check_circle_green_24dp, shadowOf(add.drawable).createdFromResId)
        add.performClick()
        assertEquals(emptyList<String>(), db.getListString("actions", "0"))
        assertEquals(emptyList<AnimeModel>(), db.getListObject("obj", AnimeModel::class.java))
        assertEquals(R.drawable.ic_baseline_add_24, shadowOf(add.drawable).createdFromResId)
        assertEquals(activity.getString(R.string.watchingOFF), latestToast())
        // After the only show is removed, the watch list shows its empty message again.
        assertEquals(View.VISIBLE, watchList().requireView().findViewById<View>(R.id.empty_fav).visibility)
    }

    @Test
    fun aShowRemovedOnTheWatchListStaysRemovedWhenTheSeasonPageAddsAnother() {
        val activity = launch(MainActivity::class.java)
        fun tap(list: RecyclerView, i: Int) = rowView(list, i).findViewById<View>(R.id.action).performClick()
        val winter = list(selectPage(openTab(activity, R.string.menu_seasons), R.id.tab_layout_seasons, 2), SeasonAdapter::class.java)
        val other = shows(winter)[1]
        tap(winter, 0)
        // Back on Seasons: the watch list, then Winter, then the watch list drops the show, then Winter adds another.
        val seasons = seasons(activity)
        fun tab(i: Int) = list(selectPage(seasons, R.id.tab_layout_seasons, i), SeasonAdapter::class.java)
        tab(1)
        rowView(tab(2), 0)
        tap(tab(1), 0)
        tap(tab(2), 1)
        // The removal made on the watch list must survive the Winter page adding another show, so
        // only that other show is kept.
        assertEquals(listOf("${other.mal_id}"), TinyDB(activity).getListString("actions", "0"))
        assertEquals(listOf(other.mal_id), TinyDB(activity).getListObject("obj", AnimeModel::class.java).map { it.mal_id })
    }

    @Test
    fun timeZoneSettingMovesTheScheduleToJstAndBack() {
        val data = serverData()
        /** Monday's rows as the server answers them for [offset]: title and time, labelled [zone]. */
        fun monday(offset: ZoneOffset, zone: String) = data.anime.filter { it.status == "Currently Airing" && it.slot() != null }
            .map { it to it.slot()!!.moveTo(offset) }.filter { it.second.day == DayOfWeek.MONDAY }.sortedBy { it.second.time }
            .map { (e, s) -> listOf(e.title, "%02d:%02d %s (%s)".format(s.time.hour, s.time.minute, if (s.time.hour < 12) "AM" else "PM", zone)) }

        // The setting is reached through Settings, then the Time_Settings row, the spinner item
        // and save. Saving closes the screen and starts a fresh MainActivity, which is returned.
        // Item 0 picks JST and item 1 picks local.
        fun choose(main: MainActivity, item: Int): MainActivity {
            main.onOptionsItemSelected(RoboMenuItem(R.id.settings_icon))
            val settings = launchNext(main)
            val rows = settings.findViewById<RecyclerView>(R.id.settings_list)
            val at = rowTexts(rows, R.id.flag_language).indexOf(settings.getString(R.string.Time_Settings))
            rowView(rows, at).performClick()
            val language = launchNext(settings)
            val spinner = language.findViewById<PowerSpinnerView>(R.id.spinnerLang)
            spinner.performClick()
            rowView(spinner.getSpinnerRecyclerView(), item).performClick()
            language.findViewById<View>(R.id.saveLang).performClick()
            assertTrue(language.isFinishing)
            return launchNext(language) as MainActivity
        }

        val jst = choose(launch(MainActivity::class.java), 0)
        assertEquals("JST", TinyDB(jst).getString("timeZone", "local"))
        assertEquals(monday(ZoneOffset.ofHours(9), "JST"), rowFields(weekday(jst, 2), R.id.thum_title, R.id.thum_time))

        val local = choose(jst, 1)
        assertEquals("local", TinyDB(local).getString("timeZone", "JST"))
        // This is the default zone's offset right now in seconds, so daylight saving time is taken
        // into account.
        val offset = ZoneOffset.ofTotalSeconds(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000)
        assertEquals(monday(offset, TimeZone.getDefault().id), rowFields(weekday(local, 2), R.id.thum_title, R.id.thum_time))
    }

    @Test
    fun unpaidPremiumChipsOpenSubscriptionsAndLeaveTheList() {
        val activity = launch(MainActivity::class.java)
        fun gate(page: Fragment, type: Class<*>, chips: List<String>) {
            val before = shows(list(page, type))
            for (name in chips) {
                chip(page, name)
                // While unpaid, each premium chip opens Subscriptions instead of filtering.
                assertEquals(name, Subscriptions::class.java.name, startedClassName(activity))
            }
            shadowOf(Looper.getMainLooper()).idle()
            // After the looper has run, the list is still the same as before the chips were
            // tapped.
            assertEquals(before, shows(list(page, type)))
        }
        val premium = activity.resources.getStringArray(R.array.premium_filter).toList()
        // Tabs 2 to 8 are the seven weekday pages, and each one offers the same premium chips.
        for (i in 2..8) gate(selectPage(schedule(activity), R.id.tab_layout, i), ScheduleViewAdapter::class.java, premium)
        val seasons = openTab(activity, R.string.menu_seasons)
        for (i in 2..5) gate(selectPage(seasons, R.id.tab_layout_seasons, i), SeasonAdapter::class.java, listOf("Score"))
    }

    @Test
    fun paidChipsFilterByBroadcastHourAndSortByScore() {
        // This is written before launch, so the screens start in the paid state that the test name
        // refers to.
        TinyDB(RuntimeEnvironment.getApplication()).putInt("time", 1)
        val activity = launch(MainActivity::class.java)
        // Sorts by score from highest to lowest. A score that is missing or does not parse as a
        // number goes last.
        val byScore = compareBy<AnimeModel, Double?>(nullsLast(reverseOrder())) { it.score?.toDoubleOrNull() }
        /** Taps [name] on [page] and waits until its list shows [want] (an empty result also shows a toast). */
        fun expect(page: Fragment, type: Class<*>, name: String, want: List<AnimeModel>) {
            val toasts = ShadowToast.shownToastCount()
            chip(page, name)
            val list = views(page.requireView()).filterIsInstance<RecyclerView>().first { type.isInstance(it.adapter) }
            val title = if (type == SeasonAdapter::class.java) R.id.thum_title_season else R.id.thum_title
            // A timeout is swallowed here, so the assertion below fails with the chip name and
            // both lists.
            runCatching { waitFor { rowTexts(list, title) == want.map { it.title } && (want.isNotEmpty() || ShadowToast.shownToastCount() > toasts) } }
            assertEquals(name, want.map { it.title }, rowTexts(list, title))
        }
        // The ranges are inclusive 24-hour hours. For example, a broadcast at "04:00 PM" parses to
        // hour 16 and belongs to Evening.
        val hours = mapOf("Morning" to 0..11, "Afternoon" to 12..15, "Evening" to 16..20, "Night" to 21..23)
        for (i in 2..8) {
            val page = selectPage(schedule(activity), R.id.tab_layout, i)
            val all = shows(list(page, ScheduleViewAdapter::class.java))
            for ((name, range) in hours) expect(page, ScheduleViewAdapter::class.java, name, all.filter { LocalTime.parse(it.broadcast.time, h12).hour in range })
            expect(page, ScheduleViewAdapter::class.java, "Score", all.sortedWith(byScore))
        }
        val seasons = openTab(activity, R.string.menu_seasons)
        for (i in 2..5) {
            val page = selectPage(seasons, R.id.tab_layout_seasons, i)
            expect(page, SeasonAdapter::class.java, "Score", shows(list(page, SeasonAdapter::class.java)).sortedWith(byScore))
        }
    }
}
