/*
 * Tests the main screen against a local HTTP server. The tests point the app at a server through
 * the "animechart.server" system property and always set it back to Server.url in a finally block,
 * so later tests reach the usual server. The first two tests check the start screen and its
 * navigation: the Schedule pager and tabs agree on nine pages, the notification permission
 * request, bottom-bar switching and the settings menu. The last two replace the server with one
 * that does not answer or that fails every request, then check the alert, the toast and the
 * progress bar.
 */
package com.pelvotia.AnimeChart

import android.Manifest
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.pelvotia.AnimeChart.Fragments.ChartsSelector
import com.pelvotia.AnimeChart.Fragments.Schedule
import com.pelvotia.AnimeChart.Fragments.Seasons
import com.pelvotia.AnimeChart.Services.RestFunctions
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsTheScheduleWithItsNinePages() {
        val activity = launch(MainActivity::class.java)
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        // The pager's adapter and the tab strip must both report nine pages, and the first tab
        // must carry the "today" label.
        assertEquals(9, activity.findViewById<ViewPager2>(R.id.tabs_viewpager).adapter!!.itemCount)
        assertEquals(9, tabs.tabCount)
        assertEquals(activity.getString(R.string.today), tabs.getTabAt(0)!!.text)
        // The first permission in the latest request must be the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // The server answers: Today's list fills and no connection alert shows.
        waitFor { (activity.findViewById<RecyclerView>(R.id.scheduleRecycle_today)?.adapter?.itemCount ?: 0) > 0 }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun bottomBarSwitchesTheTabsAndTheMenuOpensSettings() {
        val activity = launch(MainActivity::class.java)
        assertTrue(openTab(activity, R.string.menu_seasons) is Seasons)
        assertTrue(openTab(activity, R.string.menu_charts) is ChartsSelector)
        assertTrue(openTab(activity, R.string.menu_calendar) is Schedule)
        // A fake menu item carrying the settings id goes straight to the handler, so no menu has
        // to be inflated first.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.settings_icon))
        assertEquals(Settings::class.java.name, startedClassName(activity))
    }

    @Test
    fun aServerThatDoesNotAnswerShowsTheConnectionAlert() {
        val url = Server.url
        // The test expects no answer from this address, so the connection alert is shown.
        System.setProperty("animechart.server", "http://127.0.0.1:9/")
        try {
            val activity = launch(MainActivity::class.java)
            waitFor { ShadowDialog.getLatestDialog() != null }
            assertTrue(latestAlert().isShowing)
            assertEquals(activity.getString(R.string.noConnection), alertMessage())
        } finally {
            System.setProperty("animechart.server", url)
        }
    }

    @Test
    fun aServerErrorStatusEndsTheLoadingWithTheErrorToast() {
        val url = Server.url
        // Port 0 lets the system choose a free port, which is read back through
        // failing.address.port.
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val hits = AtomicInteger()
        // Each request is counted, then answered with status 500 and no body (-1).
        failing.createContext("/") { hits.incrementAndGet(); it.sendResponseHeaders(500, -1); it.close() }
        failing.start()
        System.setProperty("animechart.server", "http://127.0.0.1:${failing.address.port}/")
        try {
            val activity = launch(MainActivity::class.java)
            waitFor { latestToast() == activity.getString(R.string.unknownError) }
            // After the error, the progress bar on the Today page is left invisible.
            assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.todayPrg).visibility)
            // The fonts request gets the same answer, with no crash.
            val asked = hits.get()
            // The request count is recorded before the fonts call so that a later hit can be told
            // apart.
            RestFunctions().google { }
            val end = System.currentTimeMillis() + 500
            // The wait ends only when a new hit has arrived and at least 500 ms have passed, which
            // leaves time for a crash from handling the reply to show up.
            waitFor { hits.get() > asked && System.currentTimeMillis() > end }
        } finally {
            System.setProperty("animechart.server", url)
            // stop(0) closes the failing server at once, without waiting for open exchanges.
            failing.stop(0)
        }
    }
}
