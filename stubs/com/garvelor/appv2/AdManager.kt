package com.garvelor.appv2

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

/**
 * Stand-in for the ad network (play-services-ads is not served here). No ad is loaded or
 * shown and every call returns normally; initialize reports success once, on the main thread,
 * after it returns, as the ad SDK's initialization callback does.
 */
object AdManager {

    fun initialize(context: Context, onComplete: (Boolean) -> Unit) {
        Handler(Looper.getMainLooper()).post { onComplete(true) }
    }

    fun loadBannerAd(activity: Activity, container: FrameLayout) {}

    fun loadInterstitialAd(activity: Activity) {}

    fun showInterstitialAd(activity: Activity) {}
}
