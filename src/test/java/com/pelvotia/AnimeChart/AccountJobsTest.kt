/*
 * Robolectric tests drive the sign-in, registration, password recovery, settings, schedule-row and
 * My Calendar screens against the server at Server.url. Top-level helpers make a fresh account
 * over a plain form POST, store a user as signed in the way Login does, and read the server's
 * calendar back, so each test starts from its own known account and can check what a screen
 * changed on the server. Tests type into fields and tap views by id, wait for the asynchronous
 * replies, then assert on toasts, stored prefs and the activity a screen started. CalendarJobsTest
 * also pins the default time zone, and steps the main looper alongside the real clock so that
 * delayed timers and network threads progress together.
 */
package com.pelvotia.AnimeChart

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pelvotia.AnimeChart.Classes.AnimeModel
import com.pelvotia.AnimeChart.Classes.LocalUser
import com.pelvotia.AnimeChart.Classes.TinyDB
import com.pelvotia.AnimeChart.User.Login
import com.pelvotia.AnimeChart.User.PasswordRecovery
import com.pelvotia.AnimeChart.User.Recovery2
import com.pelvotia.AnimeChart.User.Recovery3
import com.pelvotia.AnimeChart.User.Register
import com.pelvotia.AnimeChart.User.model.User
import com.pelvotia.AnimeChart.User.model.UserResponse
import com.pelvotia.AnimeChart.mintable.MinTimeTableView
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The serial keeps names apart within one run, and the nanoTime suffix makes a repeat between runs
 * unlikely.
 */
private var serial = 0

/** A user name no other test of the run uses (letters and digits, so Register's rule takes it). */
private fun uniqueName() = "tfour" + ++serial + "n" + System.nanoTime() % 1_000_000

/** A form POST to the replacement server, as the app sends them; the body of the answer. */
private fun post(path: String, fields: Map<String, String>): String {
    // The path is appended directly with no separator, so Server.url must end in a slash for paths
    // such as "user/signUpv2.php".
    val c = URL(Server.url + path).openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    c.outputStream.use { o -> o.write(fields.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray()) }
    // getInputStream throws for an HTTP error status, so a refused request fails the test here
    // instead of handing back an error body.
    return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
}

/** Signs a new user up on the server; returns the e-mail and the user. */
private fun newUser(password: String): Pair<String, User> {
    val name = uniqueName()
    val email = "$name@example.com"
    // The password is repeated as confirm so the two match.
    val reply = post("user/signUpv2.php", mapOf("username" to name, "email" to email, "password" to password, "confirm" to password, "FCM" to ""))
    // The reply is parsed as a UserResponse and only its user is kept, paired with the e-mail that
    // is needed later to sign in.
    return email to Gson().fromJson(reply, UserResponse::class.java).user
}

/** Stores [user] as the signed-in one, where Login stores it. */
private fun signIn(user: User) = LocalUser(RuntimeEnvironment.getApplication()).setPrefObj("user", user)

/** The titles in the user's calendar on the server. */
private fun calendarTitles(user: User): List<String> =
    Gson().fromJson(post("user/fav/getCalendar.php", mapOf("user_id" to user.user_id, "token" to user.token, "tz" to "+09:00")), JsonObject::class.java)
        .getAsJsonArray("data").map { it.asJsonObject["title"].asString }

/**
 * Robolectric resets app state between tests, and every test makes its own server account, so no
 * test depends on another's user.
 */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * setText fills the field directly with no key events, and performClick runs the click
     * listener at once on the calling thread.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    /**
     * Waits for Login to finish before it checks the started activity. The Login instance is
     * returned so callers can use it as a Context to read what it stored.
     */
    private fun signInThroughLogin(email: String, password: String): Login {
        val login = launch(Login::class.java)
        login.type(R.id.email_login, email)
        login.type(R.id.password_login, password)
        login.tap(R.id.login_btn)
        waitFor { login.isFinishing }
        assertEquals(MainActivity::class.java.name, startedClassName(login))
        return login
    }

    @Test
    fun signInStoresTheUserAndOpensTheApp() {
        val (email, user) = newUser("pass-word1")
        val login = signInThroughLogin(email, "pass-word1")
        // The user Login stored after the server reply must equal the one that sign-up returned.
        assertEquals(user, LocalUser(login).getPrefObj("user"))
    }

    @Test
    fun signInRefusesEmptyFieldsAndAWrongPasswordAndLinksToRegisterAndRecovery() {
        val (email, _) = newUser("right-one")
        val login = launch(Login::class.java)
        login.type(R.id.email_login, email)
        login.tap(R.id.login_btn)
        // This is asserted with no wait, so the empty-password check has to answer before any
        // request is made.
        assertEquals(login.getString(R.string.empty_values), latestToast())
        login.type(R.id.password_login, "wrong-one")
        login.tap(R.id.login_btn)
        // A wrong password needs the server's answer, so the test waits for the toast here.
        waitFor { latestToast() == login.getString(R.string.unknownError) }
        assertNull(LocalUser(login).getPrefObj("user"))
        assertNull(startedClassName(login))
        login.tap(R.id.forget_pass)
        assertEquals(PasswordRecovery::class.java.name, startedClassName(login))
        login.tap(R.id.login_register_btn)
        assertEquals(Register::class.java.name, startedClassName(login))
        // Once one of the links leads away, Login must be closing itself.
        assertTrue(login.isFinishing)
    }

    /**
     * Every call sets all five inputs and resubmits, so no value from an earlier attempt carries
     * over.
     */
    private fun Register.fill(name: String, email: String, password: String, confirm: String, terms: Boolean) {
        type(R.id.username_register, name)
        type(R.id.email_register, email)
        type(R.id.password_register, password)
        type(R.id.confirm_password_register, confirm)
        findViewById<CheckBox>(R.id.checkbox_register).isChecked = terms
        tap(R.id.register_btn)
    }

    @Test
    fun registerSignsUpStoresTheUserAndOpensTheApp() {
        val register = launch(Register::class.java)
        val name = uniqueName()
        // The domain is given with a capital E on purpose; it is checked against the lower-case
        // sign-in further down.
        register.fill(name, "$name@Example.com", "pw-12345", "pw-12345", true)
        waitFor { register.isFinishing }
        assertEquals(MainActivity::class.java.name, startedClassName(register))
        val stored = LocalUser(register).getPrefObj("user")!!
        assertEquals(name, stored.username)
        // The account is on the server under the e-mail in lower case.
        signInThroughLogin("$name@example.com", "pw-12345")
        // Signing in again must store a user equal to the one Register stored.
        assertEquals(stored, LocalUser(register).getPrefObj("user"))
    }

    @Test
    fun registerChecksInOrderAndRefusesATakenEmail() {
        val register = launch(Register::class.java)
        // The toast is read straight after the tap, so every rule checked here must answer without
        // a server round trip.
        fun refused(message: Int) = assertEquals(register.getString(message), latestToast())
        val good = uniqueName()
        register.fill("", "", "", "", false)
        refused(R.string.empty_values)
        // Each case breaks every later rule too, so the message shows which rule comes first.
        register.fill("ab", "not-an-email", "a", "b", false)
        refused(R.string.empty_values)
        register.fill("ab", "$good@example.com", "a", "b", false)
        refused(R.string.prompt_password_confirm)
        register.fill("1abcd", "$good@example.com", "a", "a", false)
        refused(R.string.invalid_username)
        register.fill(good, "$good@example.com", "a", "a", false)
        refused(R.string.terms)
        // None of the refused attempts may have opened another screen.
        assertNull(startedClassName(register))
        // newUser claims this e-mail on the server first, so the well-formed submission below gets
        // past the local rules and is refused by the server.
        val (taken, _) = newUser("first")
        register.fill(good, taken, "second", "second", true)
        waitFor { latestToast() == register.getString(R.string.unknownError) }
        assertFalse(register.isFinishing)
        assertNull(LocalUser(register).getPrefObj("user"))
    }

    @Test
    fun recoveryChecksTheIssuedCodeSetsTheNewPasswordAndSignInTakesIt() {
        val (email, user) = newUser("old-pass")
        val recovery = launch(PasswordRecovery::class.java)
        // Recovery2 and Recovery3 are swapped into this container, so the current step is read
        // from it each time.
        fun step() = recovery.supportFragmentManager.findFragmentById(R.id.container_recovery)
        // Recovery errors are shown as the error string, a newline, then the specific message.
        val error = recovery.getString(R.string.error) + "\n"
        recovery.type(R.id.email_recovery, "nobody-" + uniqueName() + "@example.com")
        recovery.tap(R.id.next_btn)
        waitFor { latestToast() == error + recovery.getString(R.string.invalid_username) }
        recovery.type(R.id.email_recovery, email)
        recovery.tap(R.id.next_btn)
        // Typing needs the step's views, so the test waits for the view as well as for the
        // fragment.
        waitFor { step() is Recovery2 && step()!!.view != null }
        // The code the server issued for this e-mail; !! fails the test if none was issued.
        val code = Server.backend.recoveryCode(email)!!
        // This is always a different six-digit code: for example, "000123" becomes "000124", and
        // "999999" wraps round to "000000".
        recovery.type(R.id.code_recovery, "%06d".format((code.toInt() + 1) % 1_000_000))
        recovery.tap(R.id.send_code)
        waitFor { latestToast() == error + recovery.getString(R.string.invalid_code) }
        recovery.type(R.id.code_recovery, code)
        recovery.tap(R.id.send_code)
        waitFor { step() is Recovery3 && step()!!.view != null }
        recovery.type(R.id.pass_recovery, "new-pass")
        recovery.type(R.id.confirm_pass_recovery, "new-pass")
        recovery.tap(R.id.update_pass)
        // The password update answers asynchronously, so the test waits for any started activity
        // before checking that it is Login.
        waitFor { shadowOf(recovery).peekNextStartedActivity() != null }
        assertEquals(Login::class.java.name, startedClassName(recovery))
        // The old password is replaced, so only the new one can sign in now.
        val login = signInThroughLogin(email, "new-pass")
        assertEquals(user, LocalUser(login).getPrefObj("user"))
    }

    @Test
    fun recoveryStepsSurviveLeavingBeforeTheReplyAndFreeTheButtonOnEmptyFields() {
        val (email, _) = newUser("old-pass")
        Server.url
        // An ActivityController lets the test pause, stop, restart and destroy the screen itself
        // while replies are pending.
        val screen = Robolectric.buildActivity(PasswordRecovery::class.java).setup()
        val recovery = screen.get()
        fun step() = recovery.supportFragmentManager.findFragmentById(R.id.container_recovery)
        // The e-mail check answers while the app is in the background.
        recovery.type(R.id.email_recovery, email)
        recovery.tap(R.id.next_btn)
        // The screen is stopped before the e-mail reply arrives, so the switch to Recovery2 has to
        // happen while it is in the background.
        screen.pause().stop()
        waitFor { step() is Recovery2 }
        screen.start().resume()
        waitFor { step()!!.view != null }
        // The code field is still empty here, and the button has to stay enabled after the tap,
        // not stay locked.
        recovery.tap(R.id.send_code)
        assertTrue(recovery.findViewById<View>(R.id.send_code).isEnabled)
        recovery.type(R.id.code_recovery, Server.backend.recoveryCode(email)!!)
        recovery.tap(R.id.send_code)
        waitFor { step() is Recovery3 && step()!!.view != null }
        val update = recovery.findViewById<View>(R.id.update_pass)
        // The same empty-field rule applies to the password step.
        update.performClick()
        assertTrue(update.isEnabled)
        // The new password is taken after the user left the screen.
        recovery.type(R.id.pass_recovery, "new-pass")
        recovery.type(R.id.confirm_pass_recovery, "new-pass")
        update.performClick()
        screen.pause().stop().destroy()
        // update is the view captured before the destroy; it turns enabled again once the reply is
        // handled after the screen has gone.
        waitFor { update.isEnabled }
    }

    @Test
    fun settingsSignedOutOffersTheAccountRowWhichOpensSignIn() {
        val settings = launch(Settings::class.java)
        // Signed out, there is no logout row.
        assertNull(settingsRow(settings, R.string.logout))
        settingsRow(settings, R.string.account)!!.performClick()
        assertEquals(Login::class.java.name, startedClassName(settings))
    }

    @Test
    fun settingsSignedInOffersLogoutChangePasswordAndDeleteAccount() {
        val (_, user) = newUser("any-pass")
        signIn(user)
        val settings = launch(Settings::class.java)
        assertNull(settingsRow(settings, R.string.account))
        settingsRow(settings, R.string.delete_account)!!.performClick()
        pressYes()
        // Deleting the account sends a mail intent, and the mail text must name the user.
        val mail = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains(user.username))
        settingsRow(settings, R.string.change_password)!!.performClick()
        assertEquals(PasswordRecovery::class.java.name, startedClassName(settings))
        settingsRow(settings, R.string.logout)!!.performClick()
        pressYes()
        assertNull(LocalUser(settings).getPrefObj("user"))
        val restart = shadowOf(settings).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // With FLAG_ACTIVITY_CLEAR_TASK, the new MainActivity starts in an emptied task, so no
        // signed-in screen stays beneath it.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}

@RunWith(RobolectricTestRunner::class)
class CalendarJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The default zone is JVM-wide, and one test changes it, so the zone is saved here and
     * restored after each test so it does not leak into later ones.
     */
    private val deviceZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(deviceZone)

    @Test
    fun scheduleRowAddsTheShowToTheCalendarWhenSignedInAndOffersSignInOtherwise() {
        val (_, user) = newUser("row-pass")
        signIn(user)
        val activity = launch(MainActivity::class.java)
        // The weekday lists are built only once their page is shown, so the tab is selected first.
        activity.findViewById<TabLayout>(R.id.tab_layout).getTabAt(3)!!.select()
        var list: RecyclerView? = null
        // The list is looked up inside the wait because it exists only after the page has been
        // made.
        waitFor { list = activity.findViewById(R.id.scheduleRecycle_tuesday); (list?.childCount ?: 0) > 0 }
        val row = list!!.getChildAt(0)
        val button = row.findViewById<View>(R.id.mCalendar_btn)
        button.performClick()
        waitFor { latestToast()?.startsWith("Success\n") == true }
        // The server calendar must now hold exactly the title of the row that was tapped.
        assertEquals(listOf(row.findViewById<TextView>(R.id.thum_title).text.toString()), calendarTitles(user))
        // Removing the stored user signs out without leaving the screen, so the same button is
        // tested in both states.
        LocalUser(app).removePrefObj("user")
        button.performClick()
        assertEquals("Please login to add this anime to your calendar", alertMessage())
        pressYes()
        assertEquals(Login::class.java.name, startedClassName(activity))
    }

    /** Runs the main looper with its clock keeping pace with real time, as on a device, until [done]. */
    private fun runClock(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    @Test
    fun myCalendarDrawsTheUsersShowsInTheirDayAndTimeAndOpensOrRemovesThem() {
        val (_, user) = newUser("cal-pass")
        // The shows go straight onto the server calendar, so the screen's first load has to draw
        // all three.
        for (id in listOf(60103, 60104, 60108)) {
            post("user/fav/addCalendar.php", mapOf("mal_id" to "$id", "user_id" to user.user_id, "token" to user.token))
        }
        signIn(user)
        // Broadcasts in JST, whatever the machine's zone.
        TinyDB(app).putString("timeZone", "JST")
        val activity = launch(MainActivity::class.java)
        activity.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        // Returns an empty list while the table or its grid does not exist yet, so it can be
        // polled before the page is made.
        fun cells(): List<TextView> {
            val grid = activity.findViewById<MinTimeTableView>(R.id.mSchedTable)?.getChildAt(0) as ViewGroup? ?: return emptyList()
            return (0 until grid.childCount).map { grid.getChildAt(it) as TextView }
        }
        // Day and hour labels match on their whole text, while show cells match on the title
        // before their second line of times.
        fun cell(text: String) = cells().first { it.text == text || it.text.startsWith("$text\n") }
        // height > 0 means layout has run, so the positions read below are real.
        runClock { cells().any { it.text.startsWith("Iron Garden\n") && it.height > 0 } }
        val week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)
        assertEquals("WEEK $week", activity.findViewById<TextView>(R.id.weekOfTheYear).text)
        // A show fills its weekday's column from its start for its length: the duration, or 25 minutes
        // when that is 20 minutes or less.
        val slack = 3 * app.resources.displayMetrics.density
        // The expected top is the hour row's top plus minutes × (row height / 60). For example,
        // with a 120 px hour row, a 24-minute show is 48 px tall.
        fun drawn(title: String, day: String, hour: Int, minute: Int, length: Int, times: String) {
            val show = cell(title)
            assertEquals("$title\n$times", show.text)
            val column = cell(day)
            assertTrue(show.left >= column.left && show.right <= column.right)
            val hourRow = cell("$hour")
            val perMinute = hourRow.height / 60f
            assertEquals(hourRow.top + minute * perMinute, show.top.toFloat(), slack)
            assertEquals(length * perMinute, show.height.toFloat(), slack)
        }
        drawn("Kitchen Knights!", "Mon", 12, 0, 24, "12:00 - 12:24")
        drawn("Iron Garden", "Tue", 18, 0, 24, "18:00 - 18:24")
        drawn("Thousand-Year Tea House", "Thu", 2, 0, 25, "02:00 - 2:25")

        cell("Iron Garden").performClick()
        // The tapped cell's AnimeModel travels to AnimeInfo as the serializable extra "anime".
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(AnimeInfo::class.java.name, details.component!!.className)
        assertEquals(60104, (details.getSerializableExtra("anime") as AnimeModel).mal_id)
        // With no server answering, Yes leaves the app running.
        System.setProperty("animechart.server", "http://127.0.0.1:9/")
        // The long press and Yes run against an unreachable server, so the failed removal must not
        // crash the app.
        cell("Iron Garden").performLongClick()
        pressYes()
        System.setProperty("animechart.server", Server.url)
        pause()
        cell("Iron Garden").performLongClick()
        pressYes()
        waitFor { latestToast()?.startsWith("Success\n") == true }
        // Only the long-pressed show is gone from the server calendar; the other two remain.
        assertEquals(listOf("Kitchen Knights!", "Thousand-Year Tea House"), calendarTitles(user))

        activity.findViewById<View>(R.id.btnFaqCalendar).performClick()
        // The FAQ button opens an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        // Unpaid, export offers the reward ad; signed out, it offers to sign in and Yes opens Login.
        activity.findViewById<View>(R.id.btnExportCalendar).performClick()
        assertEquals("Do you want to watch a video Ad to unlock this feature ?", alertMessage())
        LocalUser(app).removePrefObj("user")
        activity.findViewById<View>(R.id.btnExportCalendar).performClick()
        assertEquals("Please login in order to export  your Calendar", alertMessage())
        pressYes()
        assertEquals(Login::class.java.name, startedClassName(activity))
    }

    /** The cells of the timetable of the My Calendar [page]. */
    private fun cells(page: Fragment): List<TextView> {
        val grid = page.requireView().findViewById<MinTimeTableView>(R.id.mSchedTable).getChildAt(0) as ViewGroup
        return (0 until grid.childCount).map { grid.getChildAt(it) as TextView }
    }

    @Test
    fun myCalendarDrawsACalendarComingAfterTwoSecondsWithTwoDigitMinutesAndOnceWhenItsViewReturns() {
        val (_, user) = newUser("slow-pass")
        post("user/fav/addCalendar.php", mapOf("mal_id" to "60104", "user_id" to user.user_id, "token" to user.token))
        signIn(user)
        // At +05:45 Iron Garden (Tuesday 18:00 JST, 24 minutes) runs from 14:45 to 15:09.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:45"))
        // The server answers nothing while the test holds it: here until the page's two-second timer has run.
        val page = synchronized(Server.backend) {
            val activity = launch(MainActivity::class.java)
            selectPage(activity.supportFragmentManager.findFragmentById(R.id.main_layout)!!, R.id.tab_layout, 1).also {
                runClock { it.requireView().findViewById<View>(R.id.mCalendar_prg).visibility == View.GONE }
            }
        }
        // Both ends of the converted times print two-digit minutes, as in 14:45 and 15:09.
        runClock { cells(page).any { it.text == "Iron Garden\n14:45 - 15:09" } }
        recreateView(page)
        runClock { cells(page).any { it.text.startsWith("Iron Garden\n") } }
        // After the view is recreated, the show must be drawn once, not once for each load.
        assertEquals(1, cells(page).count { it.text.startsWith("Iron Garden\n") })
    }
}
