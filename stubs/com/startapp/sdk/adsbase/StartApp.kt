// Stand-in for the StartApp ad SDK (ads are not rebuilt): loads answer on the main looper.
package com.startapp.sdk.adsbase

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.startapp.sdk.adsbase.model.AdPreferences

interface AdEventListener {
    fun onReceiveAd(ad: StartAppAd)
    fun onFailedToReceiveAd(ad: StartAppAd?)
}

class StartAppAd(val context: Context) {
    enum class AdMode { AUTOMATIC, REWARDED_VIDEO }

    fun setVideoListener(listener: () -> Unit) {}

    fun loadAd(mode: AdMode, preferences: AdPreferences, listener: AdEventListener) {
        // Answers every load on the main looper, filled or not by the static noFill, whereas the
        // real SDK requests an ad over the network.
        Handler(Looper.getMainLooper()).post { if (noFill) listener.onFailedToReceiveAd(this) else listener.onReceiveAd(this) }
    }

    companion object {
        @Volatile var noFill = false
        fun disableSplash() {}
        fun disableAutoInterstitial() {}
    }
}

object StartAppSDK {
    fun setTestAdsEnabled(enabled: Boolean) {}
    fun enableReturnAds(enabled: Boolean) {}
    fun setUserConsent(context: Context, type: String, timestamp: Long, granted: Boolean) {}
    fun initParams(context: Context, appId: String) = InitParams()

    class InitParams {
        private var callback: () -> Unit = {}
        fun setReturnAdsEnabled(enabled: Boolean) = this
        fun setCallback(callback: () -> Unit) = apply { this.callback = callback }
        fun init() = callback()
    }
}
