/*
 * Runs Start.io ads for each AdSlot behind the AdController interface: initialize starts the SDK
 * once, and loadSlot requests one ad per slot and records it in that slot's SlotState. A shared
 * LoadState gates every load, so slots can only load after initialization reaches READY. A failed
 * init sets a retry time, and canLoad and initialize both respect it. Each load gets a number from
 * the slot's loadCount, and its AdLoadListener receives that number along with the SlotState. All
 * state is touched on the main thread, which is why the suspend entry points switch to
 * Dispatchers.Main.immediate.
 */
package ads

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.model.AdPreferences
import java.lang.ref.WeakReference
import java.util.EnumMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StartIoAds(context: Context) : AdController {
    override val provider = AdNetwork.STARTIO

    val appContext: Context = context.applicationContext
    val testMode: Boolean = false

    var state = LoadState.NOT_STARTED
    /**
     * Builds one SlotState for each AdSlot entry up front, so getValue never misses a key.
     */
    val slotStates = AdSlot.entries.associateWithTo(EnumMap(AdSlot::class.java)) {
        SlotState(this, it)
    }

    var loadCallback: LoadCallback? = null
        private set
    var activityRef: WeakReference<Activity>? = null
    /**
     * failureCount counts init failures in a row and resets to 0 on success; it sets how long
     * retryAtMillis pushes the next try.
     */
    var failureCount = 0
    var retryAtMillis = 0L

    override fun setLoadCallback(callback: LoadCallback?) { loadCallback = callback }
    override fun load(slot: AdSlot) { loadSlot(slot, force = false) }
    override fun isReady(slot: AdSlot): Boolean {
        AdConfig.requireMainThread()
        val slotState = slotStates.getValue(slot)
        // A slot counts as ready only if the SDK is READY, no ad is showing in that slot, and one
        // has been loaded.
        return state == LoadState.READY && slotState.displaying == null && slotState.hasAd()
    }
    override fun isLoading(slot: AdSlot): Boolean = slotStates.getValue(slot).loading

    // False while the SDK init or this slot is still waiting out its retry delay.
    override fun canLoad(slot: AdSlot): Boolean {
        val now = SystemClock.elapsedRealtime()
        // A failed SDK init blocks every slot until the shared retry time passes, whatever the
        // slot's own timer says.
        if (state == LoadState.FAILED && now < retryAtMillis) return false
        val slotState = slotStates.getValue(slot)
        return !slotState.hasAd() && !slotState.loading && now >= slotState.retryAtMillis
    }

    override fun initialize(activity: Activity) {
        AdConfig.requireMainThread()
        // The activity is held weakly so the controller does not keep it alive; loadSlot reads it
        // back later.
        activityRef = WeakReference(activity)
        when (state) {
            LoadState.READY -> return
            LoadState.FAILED -> {
                // Init is retried only after the backoff set by the last failure has passed.
                if (SystemClock.elapsedRealtime() < retryAtMillis) return
            }
            LoadState.NOT_STARTED -> {}
        }
        try {
            StartAppSDK.setTestAdsEnabled(testMode)
            StartAppAd.disableSplash()
            StartAppAd.disableAutoInterstitial()
            StartAppSDK.enableReturnAds(false)
            // User consent is set only when AdConfig says personalized ads should be limited.
            if (AdConfig.shouldLimitPersonalizedAds(appContext)) {
                StartAppSDK.setUserConsent(appContext, "pas", System.currentTimeMillis(), false)
            }
            StartAppSDK.initParams(appContext, "YOUR_STARTIO_APP_ID")
                .setReturnAdsEnabled(false)
                .setCallback {
                    state = LoadState.READY
                    failureCount = 0
                }
                .init()
            state = LoadState.READY
            failureCount = 0
        } catch (e: Throwable) {
            state = LoadState.FAILED
            // The delay grows with failureCount, so repeated failures can space out retries.
            failureCount++
            retryAtMillis = SystemClock.elapsedRealtime() + AdConfig.retryDelayMillis(failureCount)
            android.util.Log.w("XPAds", "startio init_failed threw ${e.javaClass.simpleName}")
        }
    }

    fun logEvent(event: String, slot: AdSlot) {
        android.util.Log.i("XPAds", "startio $event slot=${slot.name}")
    }

    override suspend fun awaitLoad(activity: Activity, slot: AdSlot): Boolean =
        withContext(Dispatchers.Main.immediate) {
            loadSlot(slot, force = true)
            // force = true skips the slot's retry delay. The result is true if a load is now
            // running or an ad is already waiting.
            isLoading(slot) || isReady(slot)
        }

    fun loadSlot(slot: AdSlot, force: Boolean) {
        AdConfig.requireMainThread()
        if (state != LoadState.READY) {
            // When the SDK is not ready, the callback hears false at once and nothing is
            // requested.
            loadCallback?.invoke(slot, false)
            return
        }
        val slotState = slotStates.getValue(slot)
        if (slotState.loading || slotState.displaying != null || slotState.hasAd()) return
        if (!force && SystemClock.elapsedRealtime() < slotState.retryAtMillis) return
        // Falls back to the application context if the activity has been collected or initialize
        // has not run yet.
        val loadContext: Context = activityRef?.get() ?: appContext
        val ad = StartAppAd(loadContext)
        val prefs = AdPreferences()
        if (slot == AdSlot.READER_INTERSTITIAL) prefs.muteVideo()
        if (slot == AdSlot.TRANSLATION_REWARDED) {
            // For the rewarded slot, the video listener marks a pending reward on the slot.
            ad.setVideoListener { slotState.pendingReward = true }
        }
        slotState.ad = ad
        slotState.loading = true
        // The pre-increment makes the first load number 1, and each later load gets a higher
        // number for its listener.
        val loadId = ++slotState.loadCount
        logEvent("load", slot)
        runCatching {
            val mode = when (slotState.slot) {
                AdSlot.READER_INTERSTITIAL -> StartAppAd.AdMode.AUTOMATIC
                AdSlot.TRANSLATION_REWARDED -> StartAppAd.AdMode.REWARDED_VIDEO
            }
            ad.loadAd(mode, prefs, AdLoadListener(slotState, loadId))
        }.onFailure { error ->
            slotState.markFailed("threw ${error.javaClass.simpleName}", retry = false)
        }
    }

    override suspend fun awaitReaderAd(): Boolean =
        withContext(Dispatchers.Main.immediate) {
            loadSlot(AdSlot.READER_INTERSTITIAL, force = false)
            isLoading(AdSlot.READER_INTERSTITIAL) || isReady(AdSlot.READER_INTERSTITIAL)
        }

}
