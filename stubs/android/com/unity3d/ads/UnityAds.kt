// Stand-in for com.unity3d.ads:unity-ads (an ad service, not rebuilt here); no ad network is reached.
// Initialising reports complete, a load reports the ad loaded, and showing reports start and then
// completion (COMPLETED); every callback is delivered on the main looper.
package com.unity3d.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object UnityAds {

    enum class UnityAdsInitializationError
    enum class UnityAdsLoadError
    enum class UnityAdsShowError
    enum class UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { block() }
    }

    fun initialize(
        context: Context,
        gameId: String,
        testMode: Boolean,
        initializationListener: IUnityAdsInitializationListener?
    ) {
        post { initializationListener?.onInitializationComplete() }
    }

    fun load(placementId: String, loadListener: IUnityAdsLoadListener) {
        post { loadListener.onUnityAdsAdLoaded(placementId) }
    }

    fun show(
        activity: Activity,
        placementId: String,
        showOptions: UnityAdsShowOptions,
        showListener: IUnityAdsShowListener
    ) {
        post {
            showListener.onUnityAdsShowStart(placementId)
            showListener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED)
        }
    }
}
