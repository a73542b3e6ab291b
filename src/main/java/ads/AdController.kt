/*
 * Keeps the per-slot bookkeeping for an AdController implementation that owns the SlotState
 * objects. An AdLoadListener holds the loadCount its load began with and acts only while that
 * still equals the slot's count, so only the newest load's answer changes state. A fill clears the
 * failure count; a no-fill goes through markFailed, which sets the next allowed load time from
 * AdConfig's backoff. Both outcomes reach the owner's load callback as true or false.
 */
package ads

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import com.startapp.sdk.adsbase.AdEventListener
import com.startapp.sdk.adsbase.StartAppAd

enum class AdNetwork { STARTIO }

enum class AdSlot { READER_INTERSTITIAL, TRANSLATION_REWARDED }

enum class LoadState { NOT_STARTED, READY, FAILED }

typealias LoadCallback = (AdSlot, Boolean) -> Unit

interface AdController {
    val provider: AdNetwork
    fun setLoadCallback(callback: LoadCallback?)
    fun initialize(activity: Activity)
    fun load(slot: AdSlot)
    fun isReady(slot: AdSlot): Boolean
    fun isLoading(slot: AdSlot): Boolean
    fun canLoad(slot: AdSlot): Boolean
    suspend fun awaitLoad(activity: Activity, slot: AdSlot): Boolean
    suspend fun awaitReaderAd(): Boolean
}

class SlotState(val owner: StartIoAds, val slot: AdSlot) {
    var ad: StartAppAd? = null
    var loading = false
    var displaying: StartAppAd? = null
    var pendingReward = false
    var loadCount = 0
    var retryAtMillis = 0L
    var failures = 0

    // The ad is set when its load starts, so it counts only once the load has ended.
    fun hasAd() = ad != null && !loading

    /**
     * Counts the failure before computing the wait, so the first no-fill waits
     * retryDelayMillis(1). With retry false, the failure count and retry time stay as they were.
     */
    fun markFailed(reason: String, retry: Boolean) {
        loading = false
        ad = null
        if (retry) retryAtMillis = SystemClock.elapsedRealtime() + AdConfig.retryDelayMillis(++failures)
        owner.logEvent("load_failed $reason", slot)
        owner.loadCallback?.invoke(slot, false)
    }
}

// An answer to an older load than the slot's latest is ignored.
class AdLoadListener(private val slotState: SlotState, private val loadId: Int) : AdEventListener {
    override fun onReceiveAd(ad: StartAppAd) {
        if (loadId != slotState.loadCount) return
        slotState.loading = false
        // A fill resets the backoff, so the next failure waits 30 s again.
        slotState.failures = 0
        slotState.owner.logEvent("loaded", slotState.slot)
        slotState.owner.loadCallback?.invoke(slotState.slot, true)
    }

    override fun onFailedToReceiveAd(ad: StartAppAd?) {
        if (loadId == slotState.loadCount) slotState.markFailed("no_fill", retry = true)
    }
}

object AdConfig {
    fun requireMainThread() = check(Looper.myLooper() == Looper.getMainLooper()) { "Ads run on the main thread" }

    fun shouldLimitPersonalizedAds(context: Context) =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("limit_personalized_ads", false)

    // Doubles from 30 s with each failure, up to 30 min.
    fun retryDelayMillis(failures: Int) = minOf(30_000L shl (failures - 1).coerceIn(0, 6), 1_800_000L)
}
