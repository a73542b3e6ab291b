/*
 * Robolectric tests for the ad slots' load cycle against the stubbed SDK, and for TicketBody's
 * serializer round trip.
 */
package ads

import android.app.Activity
import android.os.Looper
import com.startapp.sdk.adsbase.StartAppAd
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.json.Json
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    @Test fun slotsLoadAfterInitializeAndFailuresWaitOutRetryDelay() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ads = StartIoAds(activity)
        val heard = mutableListOf<Boolean>()
        ads.setLoadCallback { _, loaded -> heard += loaded }
        fun loadAll(noFill: Boolean) {
            StartAppAd.noFill = noFill
            AdSlot.entries.forEach(ads::load)
            // Runs the stub's load answers, which are posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle()
        }
        loadAll(false)
        ads.initialize(activity)
        loadAll(true)
        // After one no-fill, each slot waits retryDelayMillis(1), 30 s, before it can load again.
        assertFalse(AdSlot.entries.any { ads.isReady(it) || ads.canLoad(it) })
        loadAll(false)
        assertFalse(ads.isLoading(AdSlot.READER_INTERSTITIAL))
        assertTrue(runBlocking { ads.awaitLoad(activity, AdSlot.TRANSLATION_REWARDED) })
        // Reaching those 30 s makes the interstitial loadable again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        assertTrue(ads.canLoad(AdSlot.READER_INTERSTITIAL))
        loadAll(false)
        assertTrue(AdSlot.entries.all(ads::isReady))
        // Each load result the callback heard over the whole run, in the order it came.
        assertEquals(listOf(false, false, false, false, true, true), heard)
    }

    @Test fun ticketBodyRoundTripsAndRequiresTicket() {
        val json = Json.encodeToString(TicketBodySerializer, TicketBody("t-1"))
        assertEquals(TicketBody("t-1"), Json.decodeFromString(TicketBodySerializer, json))
        // An empty object leaves the ticket's presence bit clear, so the secondary constructor
        // throws.
        assertThrows(MissingFieldException::class.java) { Json.decodeFromString(TicketBodySerializer, "{}") }
    }
}
