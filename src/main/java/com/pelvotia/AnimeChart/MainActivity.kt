/*
 * Hosts the main screen: onCreate starts a purchase check, shows a Schedule fragment in
 * main_layout, links the bottom bar to fragment swaps and installs a double-press back handler.
 * Connectivity is checked twice, first synchronously through isNetworkAvailable and again when the
 * server status callback returns, and each failure shows a connection error dialog. The billing
 * callback writes an int under "time" into tinyDB, which onCreate assigns after checkSubscription
 * has started the connection. On Android 13 and later, onCreate ends by asking for notification
 * permission.
 */
package com.pelvotia.AnimeChart

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryPurchasesParams
import com.pelvotia.AnimeChart.Classes.Alert
import com.pelvotia.AnimeChart.Classes.Init
import com.pelvotia.AnimeChart.Classes.TinyDB
import com.pelvotia.AnimeChart.Classes.UnityAdsManager
import com.pelvotia.AnimeChart.Fragments.ChartsSelector
import com.pelvotia.AnimeChart.Fragments.Schedule
import com.pelvotia.AnimeChart.Fragments.Seasons
import com.pelvotia.AnimeChart.Services.RestFunctions
import com.google.android.material.snackbar.Snackbar
import github.com.st235.lib_expandablebottombar.ExpandableBottomBar

class MainActivity : AppCompatActivity() {

    private lateinit var buttomNav: ExpandableBottomBar
    /**
     * Time in milliseconds of the last back press; starting at 0 means the first press always
     * shows the snackbar.
     */
    private var mBackPressed: Long = 0
    /**
     * Window in milliseconds in which a second back press finishes the activity.
     */
    private val TIME_INTERVAL = 2000
    private val counter = 0
    private var unityAdsManager: UnityAdsManager? = null
    /**
     * Assigned in onCreate only after checkSubscription has begun connecting, and written later by
     * the purchase query callback.
     */
    lateinit var tinyDB: TinyDB
    private lateinit var billingClient: BillingClient

    override fun onResume() {
        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        checkSubscription()

        unityAdsManager = UnityAdsManager()

        buttomNav = findViewById(R.id.bottom_navigation)

        // A second back press within TIME_INTERVAL closes the app
        onBackPressed(this, true) {
            // Example: a press at t=10000 stores 10000; a press at 11500 passes 10000+2000 > 11500
            // and finishes, while one at 12500 fails and shows the snackbar again; the back stack
            // must also be empty.
            if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()
                && supportFragmentManager.backStackEntryCount == 0
            ) {
                finish()
            } else {
                Snackbar.make(
                    window.decorView.findViewById(android.R.id.content),
                    getString(R.string.back),
                    Snackbar.LENGTH_SHORT
                ).show()
            }
            // Updated on every press, so each snackbar restarts the window.
            mBackPressed = System.currentTimeMillis()
        }

        // Initial content, the same fragment the calendar item loads.
        LoadFragment(Schedule())

        navManager()

        if (!isNetworkAvailable(this)) {
            val alert = Alert()
            alert.connectionError(
                this,
                getString(R.string.error), getString(R.string.noConnection)
            )
        }

        // A null status shows the alert only when a network is present and the activity is not
        // finishing; when offline, the check above has already shown one.
        RestFunctions().checkServerStatus { serverStatus ->
            if (serverStatus == null && isNetworkAvailable(this) && !isFinishing) {
                val alert = Alert()
                alert.connectionError(
                    this,
                    getString(R.string.error), getString(R.string.noConnection)
                )
            }
        }

        tinyDB = TinyDB(this)


        notificationPermission(this)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.top_bar, menu)
        return true
    }

    /**
     * A null context returns false. On Q and later the result is true only when the active network
     * has a cellular, Wi-Fi or Ethernet transport, and any other transport returns false; older
     * versions use the connected flag of the active NetworkInfo.
     */
    fun isNetworkAvailable(context: Context?): Boolean {
        context ?: return false
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val capabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return true
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return true
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return true
                }
            }
        } else {
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                return true
            }
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.settings_icon) {
            // Settings resolves to a class in this package, because no other Settings is imported.
            startActivity(Intent(this, Settings::class.java))
            true
        } else {
            // If we got here, the user's action was not recognized.
            // Invoke the superclass to handle it.
            super.onOptionsItemSelected(item)
        }
    }

    private fun navManager() {
        // Each selection builds a new fragment instance, even when the current item is selected
        // again; ids not listed are ignored.
        buttomNav.onItemSelectedListener =
            { view: View, menuItem: github.com.st235.lib_expandablebottombar.MenuItem, _: Boolean ->
                when (menuItem.id) {
                    R.id.calendar -> {
                        LoadFragment(Schedule())
                    }

                    R.id.seasons -> {
                        LoadFragment(Seasons())
                    }

                    R.id.premium -> {
                        LoadFragment(ChartsSelector())
                    }
                }
            }
    }

    /**
     * A null fragment is ignored. The transaction replaces the content of main_layout and is not
     * added to the back stack, so the back stack count stays 0 and the back handler can finish the
     * activity.
     */
    private fun LoadFragment(fragment: Fragment?) {

        if (fragment != null) {
            // get the FragmentManager
            val fm = supportFragmentManager

            // create a FragmentTransaction to begin the transaction and replace the Fragment
            val fragmentTransaction = fm.beginTransaction()

            // replace the FrameLayout with new Fragment
            fragmentTransaction.replace(R.id.main_layout, fragment)
            // Allowing state loss lets the commit go through even after the activity has saved its
            // state; the change is then not restored with that saved state.
            fragmentTransaction.commitAllowingStateLoss()
        }

    }

    /**
     * The activity is the lifecycle owner, so the callback is removed when the activity is
     * destroyed.
     */
    fun onBackPressed(activity: AppCompatActivity, isEnabled: Boolean, callback: () -> Unit) {
        activity.onBackPressedDispatcher.addCallback(activity, object : OnBackPressedCallback(
            isEnabled
        ) {
            override fun handleOnBackPressed() { callback() }
        }
        )
    }

   /**
    * Connects to Play Billing and, once setup reports OK, queries in-app purchases. "time" is set
    * to 1 if any purchase is PURCHASED and to 0 otherwise. If setup or the query does not return
    * OK, the stored value is left unchanged.
    */
   fun checkSubscription(){

        // The purchases-updated listener does nothing, so only the query below changes the stored
        // value.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener { billingResult: BillingResult?, list: MutableList<com.android.billingclient.api.Purchase?>? ->
        }.build()

        val finalBillingClient = billingClient

        billingClient.startConnection(object :BillingClientStateListener{
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK){

                    // "inapp" is the string value of BillingClient.ProductType.INAPP.
                    val purchasesParams : QueryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType("inapp").build()

                    finalBillingClient.queryPurchasesAsync(purchasesParams){billingResult1: BillingResult, list: List<com.android.billingclient.api.Purchase> ->

                        if (billingResult1.responseCode == BillingClient.BillingResponseCode.OK){
                            // Pending purchases do not count: a list holding only one PENDING
                            // purchase writes 0.
                            if (list.any { it.purchaseState == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED }){
                                tinyDB.putInt("time", 1)
                                for (purchase in list){

                                }
                            } else {
                                tinyDB.putInt("time", 0)
                            }
                        }

                    }

                }
            }

            // A disconnect is not retried, so "time" keeps its last value until onCreate calls
            // checkSubscription again.
            override fun onBillingServiceDisconnected() {
            }

        })


    }

    /**
     * registerForActivityResult must run before the activity starts, and calling this from
     * onCreate meets that; the cast requires mContext to be an AppCompatActivity. Below Android 13
     * the method does nothing.
     */
    private fun notificationPermission(mContext: Context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            val requestPermissionLauncher =
                (mContext as AppCompatActivity).registerForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) { isGranted: Boolean ->
                    if (!isGranted) {
                        Init().ToastMaker(
                            mContext,
                            "Please grant Notification permission from App Settings"
                        )
                    }
                }

            // The request is launched only when the permission is not granted; a denial triggers
            // the toast in the launcher callback.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }

        }

    }
}
