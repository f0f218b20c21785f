/*
 * Tests the premium screen, the double-back exit and the ads set-up at start. The stored int
 * "time" in TinyDB drives the premium checks: 0 is expected on a fresh install, and 1 turns ad
 * set-up off. The ads test reruns App.onCreate and reads the ads log lines.
 */
package com.pelvotia.AnimeChart

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvotia.AnimeChart.Classes.TinyDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PremiumAndBackTest {
    @Test
    fun premiumScreenListsTheBenefitsAndSaysBillingIsUnavailable() {
        val a = launch(Subscriptions::class.java)
        waitFor { latestToast() != null }
        // Billing is unavailable under the test runtime, so the screen reports it in a toast and
        // hides both its progress bar and its subscribe button.
        assertEquals("Info\nBilling is not supported on this device.", latestToast())
        assertEquals(View.GONE, a.findViewById<View>(R.id.premPrg).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.subBtn).visibility)
        val list = a.findViewById<RecyclerView>(R.id.premium_content_recycler)
        assertEquals(listOf("Remove Ads", "Unlock all Filters", "Export Schedule as CSV file"),
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.thum_title_prem).text.toString() })
        // A fresh install has no premium, so the stored value is 0.
        assertEquals(0, TinyDB(a).getInt("time"))
    }

    @Test
    fun aSecondBackWithinTwoSecondsClosesTheApp() {
        val a = launch(MainActivity::class.java)
        a.onBackPressedDispatcher.onBackPressed()
        // The condition is always true, so only the wait itself happens, and it gives the snackbar
        // time to appear.
        waitFor { true }
        val snack = a.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(a.getString(R.string.back), snack.text)
        // The first press only warns; the second press, straight after, finishes the activity.
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun appSetsUpAdsUnlessPremium() {
        val app = RuntimeEnvironment.getApplication() as App
        fun adsSetUp(time: Int): Boolean {
            TinyDB(app).putInt("time", time)
            waitFor { true } // the start's own set-up reports first
            // Clearing the log before onCreate means only this call's "Unity Ads initialized" line
            // can be counted.
            ShadowLog.clear()
            app.onCreate()
            waitFor { true }
            return ShadowLog.getLogsForTag("UnityAdsManager").any { it.msg == "Unity Ads initialized" }
        }
        // time 1 counts as premium and must skip the ads set-up; time 0 must run it.
        assertFalse(adsSetUp(1))
        assertTrue(adsSetUp(0))
    }
}
