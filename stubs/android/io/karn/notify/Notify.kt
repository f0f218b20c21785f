// Stand-in for io.karn:notify (not served by any registry here): builds a notification from the alerting
// and content blocks and posts it through NotificationManager on a channel named by the alerting key.
package io.karn.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat

class Notify private constructor(private val context: Context) {

    class Alerts(val channelKey: String) {
        var vibrationPattern: List<Long> = emptyList()
        var sound: Uri? = null
    }

    class Content {
        var title: CharSequence? = null
        var text: CharSequence? = null
    }

    private var alerts = Alerts(context.packageName)
    private val content = Content()

    fun alerting(key: String, init: Alerts.() -> Unit): Notify {
        alerts = Alerts(key).apply(init)
        return this
    }

    fun content(init: Content.() -> Unit): Notify {
        content.init()
        return this
    }

    /** Posts the notification and returns its id. */
    fun show(): Int {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val pattern = alerts.vibrationPattern.toLongArray()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The alerting key serves as both the channel id and the channel name that users see,
            // and importance and priority are fixed at high. The library's Alerts has its own
            // settings for channel name and importance.
            val channel = NotificationChannel(alerts.channelKey, alerts.channelKey, NotificationManager.IMPORTANCE_HIGH)
            if (pattern.isNotEmpty()) {
                channel.enableVibration(true)
                channel.vibrationPattern = pattern
            }
            channel.setSound(
                alerts.sound,
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
            )
            manager.createNotificationChannel(channel)
        }
        val icon = context.applicationInfo.icon
        val builder = NotificationCompat.Builder(context, alerts.channelKey)
            .setSmallIcon(if (icon != 0) icon else android.R.drawable.ic_dialog_info)
            .setContentTitle(content.title)
            .setContentText(content.text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
        if (pattern.isNotEmpty()) builder.setVibrate(pattern)
        alerts.sound?.let { builder.setSound(it) }
        val id = (System.currentTimeMillis() and 0x7fffffff).toInt()
        manager.notify(id, builder.build())
        return id
    }

    companion object {
        fun with(context: Context): Notify = Notify(context)
    }
}
