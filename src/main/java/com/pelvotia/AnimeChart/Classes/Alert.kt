package com.pelvotia.AnimeChart.Classes

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.pelvotia.AnimeChart.MainActivity
import com.pelvotia.AnimeChart.User.Classes.UserManager
import com.pelvotia.AnimeChart.User.Login
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import java.text.SimpleDateFormat
import java.util.Locale

class Alert {

    fun showToasterSucess(activity: Activity, title: String, message: String) {
        toast(activity, title, message)
    }

    fun showToasterError(activity: Activity, title: String, message: String) {
        toast(activity, title, message)
    }

    fun showToasterInfo(activity: Activity, title: String, message: String) {
        toast(activity, title, message)
    }

    fun connectionError(activity: Activity, title: String, message: String) {
        showInfo(activity, title, message)
    }

    fun showInfo(activity: Activity, title: String, message: String) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Asks Yes / No; Yes performs action: "Redirect_Login", "Logout", "Delete", "Reward_Ads" or
     * "Reward_Ads_2".
     */
    fun showNativeAlert(activity: Activity, title: String, message: String, action: String, icon: Int) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setIcon(icon)
            .setPositiveButton("Yes") { _, _ -> perform(activity, action) }
            .setNegativeButton("No", null)
            .show()
    }

    private fun toast(activity: Activity, title: String, message: String) {
        Toast.makeText(activity, "$title\n$message", Toast.LENGTH_SHORT).show()
    }

    private fun perform(activity: Activity, action: String) {
        when (action) {
            "Redirect_Login" -> {
                // Login opens a fresh MainActivity when it is left, so the calling screen ends.
                activity.startActivity(Intent(activity, Login::class.java))
                activity.finish()
            }
            "Logout" -> {
                LocalUser(activity).removePrefObj("user")
                val intent = Intent(activity, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                activity.startActivity(intent)
            }
            "Delete" -> {
                // The server has no deletion endpoint, so the request goes to support by mail.
                val user = UserManager().getCurrentUser(activity)!!
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Init.SUPPORT_EMAIL))
                intent.putExtra(Intent.EXTRA_SUBJECT, "Delete Account Request")
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    "Please delete my account: user name " + user.username + ", user id " + user.user_id + "."
                )
                activity.startActivity(intent)
            }
            "Reward_Ads" -> rewardThenOpen(activity, SCHEDULE_EXPORT)
            "Reward_Ads_2" -> rewardThenOpen(activity, calendarExport(activity))
        }
    }

    /**
     * The link opens only when the ad was watched to the end.
     */
    private fun rewardThenOpen(activity: Activity, url: String) {
        UnityRewardAds().DisplayRewardAd(activity, object : IUnityAdsShowListener {
            override fun onUnityAdsShowFailure(placementId: String, error: UnityAds.UnityAdsShowError, message: String) {
                // Nothing is unlocked.
            }

            override fun onUnityAdsShowStart(placementId: String) {
            }

            override fun onUnityAdsShowClick(placementId: String) {
            }

            override fun onUnityAdsShowComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState) {
                if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                    Init().OpenBrowser(activity, url)
                }
            }
        })
    }

    /**
     * Built as MyCalendar builds it for premium users: the signed-in user's id and the offset the
     * schedule uses (the device's with the "local" setting, else JST).
     */
    private fun calendarExport(activity: Activity): String {
        val timeZone: String = if (TinyDB(activity).getString("timeZone", "local").equals("local")) {
            SimpleDateFormat("ZZZZZ", Locale.getDefault()).format(System.currentTimeMillis())
        } else {
            "+09:00"
        }
        return "https://export.example/gen/exportCalendar.php?k=" +
                UserManager().getCurrentUser(activity)!!.user_id + "&t=1&tz=$timeZone"
    }

    companion object {
        // The export Settings opens for premium users.
        private const val SCHEDULE_EXPORT = "https://cdn.chart-site.example/gen/exportSched.php?t=1"
    }
}
