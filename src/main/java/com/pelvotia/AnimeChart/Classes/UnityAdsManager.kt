package com.pelvotia.AnimeChart.Classes

import android.content.Context
import android.util.Log
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds

class UnityAdsManager {

    fun initializeAds(context: Context) {
        UnityAds.initialize(context, GAME_ID, false, object : IUnityAdsInitializationListener {
            override fun onInitializationComplete() {
                Log.i(TAG, "Unity Ads initialized")
            }

            override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError, message: String) {
                Log.e(TAG, "Unity Ads initialization failed: $error $message")
            }
        })
    }

    companion object {
        private const val TAG = "UnityAdsManager"
        private const val GAME_ID = "5210247"
    }
}
