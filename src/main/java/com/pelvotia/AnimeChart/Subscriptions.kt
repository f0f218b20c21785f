/*
 * Presents a premium upgrade screen. It lists three feature rows, connects to Google Play Billing,
 * looks up the single in-app product "ac_no_ads" and shows its price with a buy button. Control
 * runs from onCreate through InitBilling and establishConnection to showProducts, whose result
 * fills productDetailsList and reveals the button; a tap launches the billing flow for the first
 * product found. Purchases reported by the client's listener or found in onResume go through
 * verifySubPurchase, which acknowledges them, stores 1 under "time" in TinyDB and restarts at
 * MainActivity. billingClient must be built in onCreate before onResume queries purchases.
 */
package com.pelvotia.AnimeChart

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.pelvotia.AnimeChart.Adapters.PremiumAdapter
import com.pelvotia.AnimeChart.Classes.Alert
import com.pelvotia.AnimeChart.Classes.TinyDB
import com.pelvotia.AnimeChart.Models.PremiumModel
import com.google.common.collect.ImmutableList
import java.util.ArrayList

class Subscriptions : AppCompatActivity() , PurchasesUpdatedListener {
    private var services: ArrayList<PremiumModel> = ArrayList()
    private lateinit var subBtn : Button
    private var handler: Handler?= null
    private lateinit var billingClient: BillingClient
    private lateinit var tinyDB: TinyDB
    private lateinit var mAdapter: PremiumAdapter
    private lateinit var prg: ProgressBar
    private lateinit var pricingText: TextView
    /**
     * Holds the product details returned by Play; it is cleared in the query callback and refilled
     * only inside the delayed main-thread block, so it is empty while a query is in flight.
     */
    private lateinit var productDetailsList: ArrayList<ProductDetails>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscriptions)
        val recyclerView: RecyclerView = findViewById(R.id.premium_content_recycler)
        productDetailsList = ArrayList()
        subBtn = findViewById(R.id.subBtn)
        tinyDB = TinyDB(this)
        mAdapter = PremiumAdapter(services)
        prg = findViewById(R.id.premPrg)
        pricingText = findViewById(R.id.premium_title_sub)

        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = mAdapter

        val dividerItemDecoration = DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL)
        val drawable = getDrawable(R.drawable.divider)
        dividerItemDecoration.setDrawable(drawable!!)
        recyclerView.addItemDecoration(dividerItemDecoration)

        // The feature rows are added before billing starts, so the list shows even when billing
        // setup fails.
        addPremium()
        InitBilling()

        // Indexes the first product without a size check; this relies on subBtn being set visible
        // only by the block in showProducts that has just filled productDetailsList.
        subBtn.setOnClickListener {
            launchPurchaseFlow(productDetailsList[0])
        }
    }

    private fun addPremium() {
        services.add(PremiumModel("Remove Ads"))
        services.add(PremiumModel("Unlock all Filters"))
        services.add(PremiumModel("Export Schedule as CSV file"))
        mAdapter.notifyDataSetChanged()
    }


    //connection initializing
    private fun InitBilling() {
        // This lambda, not onPurchasesUpdated, is the listener registered with the client; each
        // OK, non-null batch of purchases is checked one by one.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener { billingResult, list ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                    for (purchase in list) {
                        verifySubPurchase(purchase)
                    }
                }
            }.build()
        establishConnection()
    }

    //connection check
    private fun establishConnection() {
        // Setup is asynchronous: products are queried only once the connection reports OK,
        // otherwise the spinner is hidden and an alert says billing is unavailable.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    showProducts()
                } else {
                    prg.visibility = View.GONE
                    Alert().showToasterInfo(this@Subscriptions,"Info","Billing is not supported on this device.")
                }
            }

            // Reconnects at once on disconnect; a successful reconnect runs onBillingSetupFinished
            // again, which re-queries the product and refreshes the price.
            override fun onBillingServiceDisconnected() {
                establishConnection()
            }
        })
    }

    //fetch products from play
    private fun showProducts() {
        val productList = ImmutableList.of(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("ac_no_ads")
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        )
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()

        // The result code is not inspected; only whether the returned list is empty decides
        // between showing the price and showing the error toast, and both paths post their view
        // changes to the main looper after 500 ms.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { result, prodDetailsList ->
            productDetailsList.clear()
            if (!prodDetailsList.isEmpty()) {
                Handler(Looper.getMainLooper()).postDelayed({
                    val longPrice = prodDetailsList[0].oneTimePurchaseOfferDetails!!
                    // For a formattedPrice of "€4.99" the header reads "€4.99/One Time Purchase".
                    pricingText.text = longPrice.formattedPrice.toString() + "/One Time Purchase"
                    productDetailsList.addAll(prodDetailsList)

                    subBtn.visibility = View.VISIBLE
                    prg.visibility = View.GONE
                }, 500)
            } else {
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        Toast.makeText(this,getString(R.string.unknownError), Toast.LENGTH_SHORT).show()
                        prg.visibility = View.GONE
                    }, 500)
            }
        }
    }


    /**
     * Builds a one-item flow for the given product; launchBillingFlow opens Play's purchase sheet,
     * and the outcome arrives through the listener set in InitBilling.
     */
    private fun launchPurchaseFlow(productDetails: ProductDetails) {
        val productId = ArrayList<String>()
        productId.add("ac_no_ads")

        val productDetailsParamsList = ImmutableList.of(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build()
        )
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()
        billingClient.launchBillingFlow(this, billingFlowParams)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                verifySubPurchase(purchase)
            }
        }
    }

    /**
     * Pending or unspecified purchases return early, so nothing is granted until Play reports
     * PURCHASED; such a purchase is looked at again on the next onResume.
     */
    private fun verifySubPurchase(purchases: Purchase) {
        if (purchases.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return
        }
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchases.purchaseToken)
            .build()
        // The premium flag is written only after acknowledgement returns OK; on any other code
        // nothing is stored, and the still unacknowledged purchase is retried by the next
        // onResume.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { ackPurchaseResult ->
            if(ackPurchaseResult.responseCode==BillingClient.BillingResponseCode.OK) {
                Handler(Looper.getMainLooper()).postDelayed({
                    Toast.makeText(this@Subscriptions, "Premium activated, Enjoy!", Toast.LENGTH_SHORT).show()
                    subBtn.visibility = View.GONE
                    prg.visibility = View.VISIBLE
                    tinyDB.putInt("time",1)
                    startActivity(Intent(this@Subscriptions, MainActivity::class.java))
                    // finishAffinity finishes this activity and those below it in the task, so
                    // back navigation cannot return to the pre-purchase screens.
                    finishAffinity()
                },100)
            }
        }
    }
override fun onResume() {
    super.onResume()

    // Recovers purchases completed while the screen was away or whose acknowledgement failed: only
    // owned items that are PURCHASED and not yet acknowledged reach verifySubPurchase, so an
    // already acknowledged purchase does not restart the app on every resume.
    billingClient.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
    ) { responseCode, activeSubscriptions ->
        if (responseCode.responseCode == BillingClient.BillingResponseCode.OK) {
            for (purchase in activeSubscriptions) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                    verifySubPurchase(purchase)
                }
            }
        }
    }
}

}
