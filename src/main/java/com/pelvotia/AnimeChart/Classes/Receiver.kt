/*
 * Handles a broadcast that can do two independent things. When the "notify" extra equals "notify",
 * it shows a notification built from the intent's title and text, with the default notification
 * sound and a fixed vibration pattern. When an "alarms" list extra is present, it removes the
 * intent's mal_id from the "alarms" list stored in TinyDB.
 */
package com.pelvotia.AnimeChart.Classes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import io.karn.notify.Notify

class Receiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val db = TinyDB(context)
        // As an Android vibration pattern, this waits 0 ms, vibrates 250 ms, pauses 250 ms, then
        // vibrates 250 ms.
        val longArray = longArrayOf(0,250,250,250).toList()
        var notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        if(intent!!.getStringExtra("notify")=="notify") {
            Notify.with(context!!)
                .alerting("someKey") {
                    vibrationPattern = longArray
                    sound = notificationSound

                }.content {
                    title = intent.getStringExtra("title")
                    text = intent.getStringExtra("text")

                }.show()
        }
        if(intent.getStringArrayListExtra("alarms")!=null) {
            // The stored list, not the extra's copy from scheduling time, which lacks later changes.
            val list = db.getListString("alarms", "0")
            val newlist:ArrayList<String> = ArrayList()
            for (item in list) {
                // A missing mal_id extra reads as 0, so only stored entries equal to "0" are
                // dropped.
                if(item!=intent.getIntExtra("mal_id",0).toString()){
                    newlist.add(item)
                }
            }
            db.putListString("alarms", newlist)
        }
    }
}
