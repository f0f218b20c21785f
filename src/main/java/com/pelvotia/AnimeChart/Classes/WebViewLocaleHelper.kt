package com.pelvotia.AnimeChart.Classes

import android.content.Context
import android.webkit.WebView
import com.yariksoffice.lingver.Lingver

class WebViewLocaleHelper(private val context: Context) {
    private var requireWorkaround = true

    // Creating a WebView resets the app locale, so the Lingver locale is re-applied afterwards
    fun implementWorkaround() {
        if (requireWorkaround) {
            // Runs once per helper instance; later calls skip creating another WebView.
            requireWorkaround = false
            val webView = WebView(context)
            // Destroyed at once, since only its creation matters.
            webView.destroy()
            val lingver = Lingver.getInstance()
            lingver.setLocale(context, lingver.getLocale())
        }
    }
}
