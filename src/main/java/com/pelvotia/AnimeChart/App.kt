package com.pelvotia.AnimeChart

import android.app.Application
import com.pelvotia.AnimeChart.Classes.TinyDB
import com.pelvotia.AnimeChart.Classes.UnityAdsManager

/**
 * Created once per process before any activity, so ad setup runs at most once per launch.
 */
class App : Application() {
    companion object {
        // Declaring application language values...
        const val LANGUAGE_ENGLISH = "en"
        const val LANGUAGE_FRENCH = "fr"
        const val LANGUAGE_RO = "ro"
        const val LANGUAGE_ES = "es"

        // Country codes are only needed if a specific country is needed to support.
        const val LANGUAGE_ES_COUNTRY = "Es"
        const val LANGUAGE_RO_COUNTRY = "Ro"
        const val LANGUAGE_ENGLISH_COUNTRY = "US"
        const val LANGUAGE_FRENCH_COUNTRY = "FR"
    }

    /**
     * Kept for the process lifetime along with the application object.
     */
    private var unityAdsManager = UnityAdsManager()
    override fun onCreate() {
        super.onCreate()
        // Ads are initialized unless the stored "time" flag is 1
        if (TinyDB(this).getInt("time") != 1) {
            unityAdsManager.initializeAds(this)
        }
    }
}
