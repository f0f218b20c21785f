/*
 * Loads the "Rewarded_Android" placement and shows it as soon as loading finishes. The caller's
 * show listener is passed through to receive the show callbacks. DisplayRewardAd is the only entry
 * point, and a failed load shows nothing.
 */
package com.pelvotia.AnimeChart.Classes

import android.app.Activity
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsShowOptions

class UnityRewardAds() {

    private fun loadListener(myActivity: Activity, customListener: IUnityAdsShowListener) = object : IUnityAdsLoadListener {
        override fun onUnityAdsAdLoaded(placementId: String) {
            // Shows adUnitIdReward rather than placementId, which is the same id because only that
            // placement is loaded.
            UnityAds.show(
                myActivity,
                adUnitIdReward, UnityAdsShowOptions(), customListener
            )
        }

        override fun onUnityAdsFailedToLoad(
            placementId: String,
            error: UnityAds.UnityAdsLoadError,
            message: String,
        ) {
            // Load failures are ignored
        }
    }

    val adUnitIdReward: String = "Rewarded_Android"
    fun DisplayRewardAd(myActivity: Activity, customListener: IUnityAdsShowListener) {
        UnityAds.load(adUnitIdReward, loadListener(myActivity, customListener))
    }
}
