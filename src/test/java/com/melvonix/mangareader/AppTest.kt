/*
 * Robolectric tests of the app's background work, run end to end against the stub API server
 * serving a temporary folder. Each test points the api_url setting at the server and cancels the
 * work queued at start. It then drives workers, broadcasts and notification buttons through
 * WorkManager and the notification manager, polling with waitFor until the expected state appears.
 * The tests cover scheduling, pausing and stopping the download queue, new-chapter notifications
 * and their buttons, one-time announcements, and report retries.
 */
package com.melvonix.mangareader

import android.content.Intent
import android.os.Looper
import androidx.work.*
import androidx.work.impl.WorkManagerImpl
import com.melvonix.mangareader.notifications.*
import com.melvonix.mangareader.translation.ReportOutboxWorker
import downloads.DownloadManager.Companion.NOTIFICATION_ID
import intents.UpdateIntentParser
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import stubs.serve
import updates.LibraryUpdateNotifier.Companion.PREVIEW_ID

val app get() = RuntimeEnvironment.getApplication() as MangaReaderApp

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val data = Files.createTempDirectory("api").toFile()
    /**
     * Port 0 takes any free port; setUp reads the chosen one into the settings.
     */
    private val server = serve(0, data)
    private val work get() = WorkManager.getInstance(app)
    private val notifications get() = app.component.libraryUpdateNotifierProvider.get().notificationHelper.manager
    private val downloads get() = app.component.downloadManagerProvider.get()

    @Before fun setUp() {
        app.getSharedPreferences("settings", 0).edit().putString("api_url", "http://127.0.0.1:${server.address.port}/").commit()
        // The start's own work would race each test's; it stays listed, cancelled.
        work.cancelAllWork().result.get()
    }

    @After fun tearDown() {
        server.stop(0)
        // WorkManager keeps its instance in statics, which would outlive each test's application.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
    }

    /**
     * The periodic work queued in onCreate is still listed after setUp cancels it.
     */
    @Test fun startSchedulesPeriodicWork() = listOf("library-update", "announcements").forEach {
        assertNotNull(work.getWorkInfosForUniqueWork(it).get().single().periodicityInfo)
    }

    private fun put(path: String, text: String) = File(data, path).apply { parentFile!!.mkdirs() }.writeText(text)

    private fun library(first: String, second: String) =
        put("library", """[{"id":1,"title":"A","chapters":[$first]},{"id":2,"title":"B","chapters":[$second]}]""")

    /**
     * Polls every 20 ms, idling the main looper so broadcasts and posted callbacks run, and fails
     * after 10 s.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * By default, waits until the work reaches a finished state.
     */
    private fun run(request: WorkRequest, done: (WorkInfo) -> Boolean = { it.state.isFinished }) {
        work.enqueue(request)
        waitFor { done(work.getWorkInfoById(request.id).get()!!) }
    }

    private fun shown() = notifications.activeNotifications.map { it.id }.toSet()

    // Taps a notification's button and waits for the notification to go.
    private fun press(id: Int, button: Int) {
        waitFor { id in shown() }
        notifications.activeNotifications.first { it.id == id }.notification.actions[button].actionIntent.send()
        waitFor { id !in shown() }
    }

    /**
     * Only the renamed file counts, not a leftover id.part.
     */
    private fun downloaded(id: Long) = File(app.filesDir, "downloads/$id").exists()

    @Test fun pauseKeepsCurrentChapterQueuedAndStopAllEmptiesQueue() {
        var gate = CountDownLatch(1)
        // Chapter 9 stays in progress until the gate opens.
        server.createContext("/chapters/9") { gate.await(); it.sendResponseHeaders(200, 1); it.responseBody.use { it.write(9) } }
        put("chapters/10", "ten")
        downloads.enqueue(listOf(9, 10))
        // Pause lands while chapter 9 is blocked, so its transfer finishes into a .part file that
        // is not renamed, and the loop stops with both chapters still queued.
        press(NOTIFICATION_ID, 0)
        gate.countDown()
        waitFor { !downloads.running }
        assertEquals(listOf(9L, 10L), downloads.queue.toList())
        assertFalse(downloaded(9))
        // An empty enqueue only clears the pause and restarts the loop.
        downloads.enqueue(emptyList())
        waitFor { downloaded(9) && downloaded(10) }
        File(app.filesDir, "downloads").deleteRecursively()
        gate = CountDownLatch(1)
        downloads.enqueue(listOf(9, 10))
        // Stop all empties the queue, so chapter 9's blocked transfer is discarded once the gate
        // opens.
        press(NOTIFICATION_ID, 1)
        assertEquals(0, downloads.queue.size)
        gate.countDown()
        waitFor { !downloads.running }
        assertFalse(downloaded(9) || downloaded(10))
    }

    @Test fun libraryUpdateNotifiesNewChaptersOnly() {
        fun update(manual: Boolean, expected: Set<Int>) {
            notifications.cancelAll()
            run(OneTimeWorkRequestBuilder<LibraryUpdateWorker>().setInputData(workDataOf("manual" to manual)).build())
            assertEquals(expected, shown())
        }
        // First run: both manga are new. Second run: only manga 2 gains chapter 22. Third run:
        // nothing is new and the check is not manual, so nothing posts. Fourth run: manual, so
        // only the preview posts.
        library("11,12", "21")
        update(false, setOf(1, 2, PREVIEW_ID))
        library("11,12", "21,22")
        update(false, setOf(2, PREVIEW_ID))
        update(false, emptySet())
        update(true, setOf(PREVIEW_ID))
    }

    @Test fun updateActionsDownloadMuteAndDismiss() {
        library("11,12", "21")
        put("chapters/11", "11")
        put("chapters/12", "12")
        val engine = app.component.libraryUpdateEngineProvider.get()
        engine.update(false)
        // Missing its chapters, the action is dropped.
        app.sendBroadcast(Intent(LibraryUpdateActionReceiver.ACTION_LIBRARY_UPDATE_MUTE).setClass(app, LibraryUpdateActionReceiver::class.java)
            .putExtra(UpdateIntentParser.EXTRA_MANGA_ID, 2L).putExtra(UpdateIntentParser.EXTRA_NOTIFICATION_ID, 2))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(2 in shown())
        // Download on manga 1 queues chapters 11 and 12.
        press(1, 0)
        waitFor { downloaded(11) && downloaded(12) }
        // Mute on manga 2, so its chapter 22 below posts nothing.
        press(2, 2)
        press(PREVIEW_ID, 0)
        library("11,12,13", "21,22")
        engine.update(false)
        assertFalse(2 in shown())
        // Dismiss on manga 1 cancels the notification without downloading chapter 13.
        press(1, 1)
        assertFalse(downloaded(13))
    }

    @Test fun announcementsArePostedOnce() {
        put("announcements", """[{"id":"a1","title":"T1","body":"B1"},{"id":"a2","title":"T2","body":"B2"}]""")
        // Both announcements post; the second run finds them seen and posts none.
        run(OneTimeWorkRequestBuilder<AnnouncementsWorker>().build())
        assertEquals(2, notifications.activeNotifications.size)
        notifications.cancelAll()
        run(OneTimeWorkRequestBuilder<AnnouncementsWorker>().build())
        assertEquals(0, notifications.activeNotifications.size)
    }

    @Test fun reportOutboxSendsQueuedReportsAndRetriesWhenUnreachable() {
        val outbox = File(app.filesDir, "report-outbox").apply { mkdirs() }
        listOf("r1", "r2").forEach { File(outbox, it).writeText(it) }
        // The stub stores each POST as a new file under reports, so both bodies arrive and the
        // outbox empties.
        run(OneTimeWorkRequestBuilder<ReportOutboxWorker>().build()) { it.state == WorkInfo.State.SUCCEEDED }
        assertEquals(setOf("r1", "r2"), File(data, "reports").listFiles()!!.map { it.readText() }.toSet())
        assertEquals(0, outbox.list()!!.size)
        File(outbox, "r3").writeText("{}")
        server.stop(0)
        // With the server down the worker is retried, so this waits until the work is enqueued
        // again after an attempt, with r3 still queued.
        run(OneTimeWorkRequestBuilder<ReportOutboxWorker>().build()) { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 }
        assertEquals(listOf("r3"), outbox.list()!!.toList())
    }
}
