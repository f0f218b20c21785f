/*
 * Builds a settings screen as a vertical list, with rows that depend on whether a user is signed
 * in, and sends each tapped row to another screen, an alert, a web page, an email, a share action
 * or the store listing. onCreate builds SettingsModel rows, gives them to SettingsModelAdapter,
 * and sets a click handler that finds the tapped row by its displayed title, using the same string
 * resources that built the list. The system back gesture and the action bar's up arrow both just
 * finish the activity.
 */
package com.pelvotia.AnimeChart

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvotia.AnimeChart.Adapters.SettingsModelAdapter
import com.pelvotia.AnimeChart.Classes.Alert
import com.pelvotia.AnimeChart.Classes.Init
import com.pelvotia.AnimeChart.Classes.TinyDB
import com.pelvotia.AnimeChart.Models.SettingsModel
import com.pelvotia.AnimeChart.User.Classes.UserManager
import com.pelvotia.AnimeChart.User.Login
import com.pelvotia.AnimeChart.User.PasswordRecovery
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity

class Settings : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // The !! throws if the theme supplies no action bar; taps on the up arrow arrive in
        // onOptionsItemSelected as android.R.id.home.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Uses the extension declared at the bottom of this class; the callback is registered
        // already enabled, so back presses go to finish().
        onBackPressed(true) {
            // in here you can do logic when backPress is clicked
            finish()
        }
        val settingsList = findViewById<RecyclerView>(R.id.settings_list)
        val SModel: MutableList<SettingsModel> = ArrayList()
        // Signed-out users get a single Account row, while signed-in users get Logout, Change
        // password and Delete account instead; the ten rows added from here on appear in both
        // cases, so the list has 11 rows signed out and 13 signed in.
        if(UserManager().getCurrentUser(this)==null){
            SModel.add(SettingsModel(R.drawable.ic_baseline_account_circle_24, getString(R.string.account)))
        }else{
            SModel.add(SettingsModel(R.drawable.ic_baseline_logout_24, getString(R.string.logout)))
            SModel.add(SettingsModel(R.drawable.ic_baseline_password_24, getString(R.string.change_password)))
            SModel.add(SettingsModel(R.drawable.ic_baseline_delete_forever_24, getString(R.string.delete_account)))
        }
        SModel.add(SettingsModel(R.drawable.ic_baseline_access_time_24, getString(R.string.Time_Settings)))
        SModel.add(SettingsModel(R.drawable.ic_baseline_diamond_24, getString(R.string.premium)))
        SModel.add(SettingsModel(R.drawable.ic_baseline_arrow_circle_down_24, getString(R.string.exportSchedule)))
        SModel.add(SettingsModel(R.drawable.ic_baseline_info_24, getString(R.string.faq)))
        SModel.add(SettingsModel(R.drawable.ic_baseline_contact_support_24, getString(R.string.contact)))
        SModel.add(SettingsModel(R.drawable.ic_baseline_perm_device_information_24, getString(R.string.version)))
        SModel.add(SettingsModel(R.drawable.ic_baseline_share_24, getString(R.string.share)))
        SModel.add(SettingsModel(R.drawable.ic_baseline_privacy_tip_24, getString(R.string.policy)))
        SModel.add(SettingsModel(R.drawable.ic_baseline_rate_review_24, getString(R.string.rate)))
        SModel.add(SettingsModel(R.drawable.ic_baseline_code_24, getString(R.string.open_source)))
        // Rows appear in the order they were added above.
        val settings_modelAdapter = SettingsModelAdapter(SModel)
        settingsList.layoutManager = LinearLayoutManager(
            settingsList.context, LinearLayoutManager.VERTICAL, false
        )
        settingsList.adapter = settings_modelAdapter
        val divider = DividerItemDecoration(settingsList.context, LinearLayoutManager.VERTICAL)
        val drawable = getDrawable(R.drawable.divider)
        // getDrawable returns null if the divider resource cannot be loaded, and the !! then
        // throws.
        divider.setDrawable(drawable!!)
        settingsList.addItemDecoration(divider)
        // Dispatch compares titles, not positions, so rows can be reordered freely; both sides
        // call getString with the same resources, so the match also holds under any locale, but
        // two rows with equal titles would both take the first matching branch.
        settings_modelAdapter.onItemClick = { row ->
            when {
                row.title == getString(R.string.account) -> {
                    startActivity(Intent(this, Login::class.java))
                    // Finishing removes this screen from the back stack, so backing out of the
                    // started screen does not return here; the FAQ, version, share, policy, rate
                    // and open-source branches do not finish.
                    finish()
                }
                row.title == getString(R.string.logout) -> {
                    val alert = Alert()
                    // The !! relies on the Logout row being added only when getCurrentUser
                    // returned a user at build time; the user is looked up again at click time.
                    alert.showNativeAlert(this,"Cloud Sync enabled","you are logged in as "+UserManager().getCurrentUser(this)!!.username+" , do you want to logout ?", "Logout",R.drawable.ic_check_circle_green_24dp)
                }
                row.title == getString(R.string.delete_account) -> {
                    val alert = Alert()
                    alert.showNativeAlert(this,"Delete Account Request","Do you want delete this account "+UserManager().getCurrentUser(this)!!.username+" ?", "Delete",R.drawable.ic_baseline_error_24_theme)
                }
                row.title == getString(R.string.change_password) -> {
                    startActivity(Intent(this, PasswordRecovery::class.java))
                    finish()
                }
                row.title == getString(R.string.Time_Settings) -> {
                    startActivity(Intent(this, Language::class.java))
                    finish()
                }
                row.title == getString(R.string.premium) -> {
                        startActivity(Intent(this, Subscriptions::class.java))
                        finish()
                }
                row.title == getString(R.string.exportSchedule) -> {
                        val sharedPreferences = TinyDB(this)
                        // Only a stored value of exactly 1 opens the export page; any other value,
                        // such as 0, shows the rewarded-ad prompt instead.
                        val Premium = sharedPreferences.getInt("time")
                        if (Premium!=1){
                            //Premium feature
                            val alert = Alert()
                            alert.showNativeAlert(this,"Premium feature","Do you want to watch a video Ad to unlock this feature ?", "Reward_Ads",R.drawable.ic_baseline_diamond_24_yellow)
                        }
                        else{
                            Init().OpenBrowser(this,"https://cdn.chart-site.example/gen/exportSched.php?t=1")
                        }
                }
                row.title == getString(R.string.faq) -> {
                        Init().OpenBrowser(this,"https://ac.faq-site.example/faq/faqChart.html")
                }
                row.title == getString(R.string.contact) -> {
                        Init().sendEmail(this)
                }
                row.title == getString(R.string.version) -> {
                        val alert = Alert()
                        // The text shown comes from GetAppVersion, not from the installed package
                        // info.
                        alert.showInfo(this, getString(R.string.version), GetAppVersion(this))
                }
                row.title == getString(R.string.share) -> {
                        Init().share(this)
                }
                row.title == getString(R.string.policy) -> {
                        Init().OpenBrowser(this,"https://chart-site.example/policy.html")
                }
                row.title == getString(R.string.open_source) -> {
                        val intent = Intent(this, OssLicensesMenuActivity::class.java)
                        startActivity(intent)
                }
                row.title == getString(R.string.rate) -> {
                        try {
                            val uri = Uri.parse("market://details?id=" + packageName)
                            val goMarket = Intent(Intent.ACTION_VIEW, uri)
                            startActivity(goMarket)
                        } catch (e: Exception) {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                                )
                            )
                        }
                }
            }
        }
    }

    /**
     * Only the up arrow is consumed (returning true); every other item goes to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Because it is declared as a member extension, it can only be called inside Settings; passing
     * the activity as lifecycle owner means the dispatcher drops the callback when this activity
     * is destroyed.
     */
    fun AppCompatActivity.onBackPressed(isEnabled: Boolean, callback: () -> Unit) {
        onBackPressedDispatcher.addCallback(this,
            object : OnBackPressedCallback(isEnabled) {
                override fun handleOnBackPressed() {
                    callback()
                }
            })
    }

    /**
     * Ignores its context argument and always returns the same fixed string.
     */
    fun GetAppVersion(context: Context): String {
        return "3.1.0"
    }
}
