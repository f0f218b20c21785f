package com.pelvotia.AnimeChart

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import backend.Data
import backend.StubBackend
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.squareup.picasso.PicassoProvider
import github.com.st235.lib_expandablebottombar.ExpandableBottomBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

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

/** Runs the looper for a second, time enough for every reply of the local server to come. */
fun pause() = (System.currentTimeMillis() + 1000).let { end -> waitFor { System.currentTimeMillis() > end } }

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

/** As [launch], for the next activity [from] started (shadowOf(from).nextStartedActivity), whatever its class. */
@Suppress("UNCHECKED_CAST")
fun launchNext(from: Activity): Activity {
    val intent = shadowOf(from).nextStartedActivity
    return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
}

/** The class name of the next activity [from] started (taken from the queue), or null when it started none. */
fun startedClassName(from: Activity): String? = shadowOf(from).nextStartedActivity?.component?.className

/** Asserts that the next activity [from] started is a view of [url]. */
fun assertOpened(from: Activity, url: String?) {
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals(url, intent.dataString)
}

/** The data the replacement server answers from (stubs/backend/data.json). */
fun serverData(): Data = Gson().fromJson(File("stubs/backend/data.json").readText(), Data::class.java)

/** Taps the bottom-bar item titled [title] and returns the fragment it puts in main_layout, once that has a view. */
fun openTab(activity: MainActivity, title: Int): Fragment {
    val bar = activity.findViewById<ExpandableBottomBar>(R.id.bottom_navigation)
    val old = activity.supportFragmentManager.findFragmentById(R.id.main_layout)
    (0 until bar.childCount).map { bar.getChildAt(it) as TextView }.first { it.text == activity.getString(title) }.performClick()
    waitFor { activity.supportFragmentManager.findFragmentById(R.id.main_layout).let { it != old && it?.view != null } }
    return activity.supportFragmentManager.findFragmentById(R.id.main_layout)!!
}

/** Selects tab [i] of [tabs] and returns the pager's page "f$i" in [pages] (its adapter's manager) once it has a view. */
fun selectPage(tabs: TabLayout, pages: FragmentManager, i: Int): Fragment {
    tabs.getTabAt(i)!!.select()
    waitFor { pages.findFragmentByTag("f$i")?.view != null }
    return pages.findFragmentByTag("f$i")!!
}

/** As [selectPage], for the pager of fragment [host] whose TabLayout has the id [tabs]. */
fun selectPage(host: Fragment, tabs: Int, i: Int): Fragment =
    selectPage(host.requireView().findViewById<TabLayout>(tabs), host.childFragmentManager, i)

/** Row [i] of [list], scrolled to and laid out. */
fun rowView(list: RecyclerView, i: Int): View {
    list.scrollToPosition(i)
    waitFor { list.findViewHolderForAdapterPosition(i) != null }
    return list.findViewHolderForAdapterPosition(i)!!.itemView
}

/** [v] and every view inside it. */
fun views(v: View): Sequence<View> =
    sequenceOf(v) + if (v is ViewGroup) (0 until v.childCount).asSequence().flatMap { views(v.getChildAt(it)) } else emptySequence()

/** The text of the TextView [id] inside [view]. */
fun textOf(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

/** For each row of [list] (scrolled to in turn), the texts of its views [ids]. */
fun rowFields(list: RecyclerView, vararg ids: Int): List<List<String>> = (0 until list.adapter!!.itemCount).map { i ->
    rowView(list, i).let { row -> ids.map { textOf(row, it) } }
}

/** For each row of [list] (scrolled to in turn), the text of its view [id]. */
fun rowTexts(list: RecyclerView, id: Int): List<String> = rowFields(list, id).map { it[0] }

/** The laid-out row of the Settings list titled [title], or null when none shows. */
fun settingsRow(settings: Settings, title: Int): View? {
    val list = settings.findViewById<RecyclerView>(R.id.settings_list)
    return (0 until list.childCount).map { list.getChildAt(it) }
        .firstOrNull { it.findViewById<TextView>(R.id.flag_language).text == settings.getString(title) }
}

/** The text of the latest toast, or null when none showed. */
fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

/** The latest dialog, which must be an alert. */
fun latestAlert(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/** The message of the latest alert. */
fun alertMessage(): CharSequence = latestAlert().findViewById<TextView>(android.R.id.message)!!.text

/** Presses Yes on the alert showing now. */
fun pressYes() {
    val dialog = latestAlert()
    assertTrue(dialog.isShowing)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Destroys [page]'s view and has it make a new one on the same instance, as a return from the back stack does. */
fun recreateView(page: Fragment): View {
    page.parentFragmentManager.beginTransaction().detach(page).commitNow()
    page.parentFragmentManager.beginTransaction().attach(page).commitNow()
    return page.requireView()
}
