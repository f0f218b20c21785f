/*
 * Robolectric tests for the rows of the Settings screen. The tap helper lays the whole list out,
 * clicks the row with the given title, and returns the intent the click started, or null if it
 * started none. Most rows are checked by the action and data of that intent. The rate row is also
 * checked against a package manager that can resolve only a browser, and the export row against
 * the reward-ad offer shown to users who are not premium. The Time settings and Premium rows
 * finish Settings, so a fresh Settings is launched after them.
 */
package com.pelvotia.AnimeChart

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.pelvotia.AnimeChart.Classes.Init
import com.pelvotia.AnimeChart.Classes.TinyDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsRowsTest {
    /**
     * The export page the app is expected to open, both after the ad and at once for premium.
     */
    private val exportUrl = "https://cdn.chart-site.example/gen/exportSched.php?t=1"

    /** Lays the whole list out (it is taller than the screen), taps the row titled [title], returns what it started. */
    private fun Settings.tap(title: Int): Intent? {
        val list = findViewById<RecyclerView>(R.id.settings_list)
        // A 20000-pixel height attaches every row, because settingsRow searches only attached
        // children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 20000)
        settingsRow(this, title)!!.performClick()
        waitFor { true }
        // Takes the intent off the queue, so each tap sees only its own start.
        return shadowOf(this).nextStartedActivity
    }

    /**
     * Action and data joined into one string, so a single assertion checks both.
     */
    private fun Intent.view() = action + " " + dataString

    @Test
    fun rowsOpenTheirScreensPagesAndDialogs() {
        val s = launch(Settings::class.java)
        assertEquals("${Intent.ACTION_VIEW} https://ac.faq-site.example/faq/faqChart.html", s.tap(R.string.faq)!!.view())
        assertEquals("${Intent.ACTION_SENDTO} mailto:${Init.SUPPORT_EMAIL}", s.tap(R.string.contact)!!.view())
        assertEquals("${Intent.ACTION_VIEW} https://chart-site.example/policy.html", s.tap(R.string.policy)!!.view())
        // Share is a chooser wrapping a send intent whose text ends with this package's id.
        val chooser = s.tap(R.string.share)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("?id=" + s.packageName))

        // The version row starts nothing; it shows an alert whose message is Init().version.
        assertNull(s.tap(R.string.version))
        assertEquals(Init().version, alertMessage())

        // Rate: the store app when one is there (Robolectric resolves anything by default)...
        assertEquals("${Intent.ACTION_VIEW} market://details?id=${s.packageName}", s.tap(R.string.rate)!!.view())
        // ...else the same listing on the web, when only a browser handles links.
        val browser = ComponentName("test.browser", "test.browser.Browser")
        shadowOf(s.packageManager).addActivityIfNotPresent(browser)
        shadowOf(s.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
        })
        // With this check on, Robolectric throws when an intent resolves nowhere, so the store
        // intent fails and the app must fall back to the web listing.
        shadowOf(s.application).checkActivities(true)
        assertEquals("${Intent.ACTION_VIEW} https://play.google.com/store/apps/details?id=${s.packageName}", s.tap(R.string.rate)!!.view())
        shadowOf(s.application).checkActivities(false)

        // Settings stays open here, unlike with the last two rows.
        val licences = s.tap(R.string.open_source)!!
        assertFalse(s.isFinishing)
        val list = Robolectric.buildActivity(OssLicensesMenuActivity::class.java, licences).setup().get()
            .findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) as ListView }
        // The licence list built from that intent must name Retrofit.
        assertTrue((0 until list.adapter.count).any { (list.adapter.getItem(it) as String).startsWith("Retrofit") })

        // Time settings and Premium replace Settings with their screens.
        assertEquals(Language::class.java.name, s.tap(R.string.Time_Settings)!!.component!!.className)
        assertTrue(s.isFinishing)
        val p = launch(Settings::class.java)
        assertEquals(Subscriptions::class.java.name, p.tap(R.string.premium)!!.component!!.className)
        assertTrue(p.isFinishing)
    }

    @Test
    fun exportScheduleOffersTheRewardAdUnlessPremium() {
        val s = launch(Settings::class.java)
        // For a user who is not premium, the tap starts nothing and shows the offer dialog.
        assertNull(s.tap(R.string.exportSchedule))
        pressYes()
        // The ad loads and plays to the end on the main looper; only then the export opens.
        waitFor { shadowOf(s).peekNextStartedActivity() != null }
        assertEquals("${Intent.ACTION_VIEW} $exportUrl", shadowOf(s).nextStartedActivity.view())

        // Premium (set here as a purchase would) opens the export at once, with no offer.
        TinyDB(s).putInt("time", 1)
        assertEquals("${Intent.ACTION_VIEW} $exportUrl", s.tap(R.string.exportSchedule)!!.view())
        // Only the earlier offer dialog was shown; the premium tap added none.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }
}
