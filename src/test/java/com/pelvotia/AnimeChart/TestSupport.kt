package com.pelvotia.AnimeChart

import android.app.Activity
import android.content.Intent
import android.os.Looper
import backend.StubBackend
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** One replacement server for the whole run; the app reaches it through the animechart.server setting. */
object Server {
    val backend = StubBackend()
    val url: String = backend.start().also { System.setProperty("animechart.server", it) }
}

/** Runs the main looper, letting the network answer, until [done] holds; fails after [millis]. */
fun waitFor(millis: Long = 10000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}

/** Starts an activity as the app does, with the server set first and, as Android does, the manifest's provider. */
fun <T : Activity> launch(type: Class<T>): T {
    Server.url
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    return Robolectric.buildActivity(type).setup().get()
}

/** As [launch], with the intent the app started (e.g. taken from shadowOf(activity).nextStartedActivity). */
fun <T : Activity> launch(type: Class<T>, intent: Intent): T {
    Server.url
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    return Robolectric.buildActivity(type, intent).setup().get()
}
