/*
 * Downloads chapters in queue order on a single background loop, under an ongoing notification
 * with Pause and Stop all buttons. enqueue adds chapters and starts the loop only when none is
 * running; handleAction takes those buttons' actions and pauses or empties the queue. Each chapter
 * is written to an id.part file and renamed to its id once the transfer ends. Only then does it
 * leave the queue, and these checks run under the same lock as enqueue and handleAction.
 */
package downloads

import android.content.Context
import android.content.Intent
import com.melvonix.mangareader.data.DownloadActionReceiver
import com.melvonix.mangareader.data.apiUrl
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import updates.NotificationHelper

/** Downloads queued chapters one by one, under an ongoing notification. */
class DownloadManager(private val context: Context, private val notifications: NotificationHelper) {

    /** Guarded by this; the first chapter is the one in progress. */
    val queue = ArrayDeque<Long>()
    @Volatile var paused = false
    @Volatile var running = false

    fun enqueue(chapterIds: List<Long>) {
        synchronized(this) {
            // Also drops repeats inside chapterIds, since each added id is already in queue when
            // the next one is tested: queue [9] plus [9, 10, 10] gives [9, 10].
            chapterIds.filterNotTo(queue) { it in queue }
            // Resumes a paused queue; a loop still running takes the new chapters.
            paused = false
            if (running || queue.isEmpty()) return
            running = true
        }
        // Only the caller that flipped running starts a loop, so at most one runs at a time.
        CoroutineScope(Dispatchers.IO).launch { download() }
    }

    fun handleAction(action: String?, intent: Intent) {
        synchronized(this) {
            // The current chapter stays first, so the next enqueue starts it again.
            if (action == DownloadActionReceiver.ACTION_PAUSE_CURRENT) paused = true
            if (action == DownloadActionReceiver.ACTION_STOP_ALL) queue.clear()
        }
        notifications.manager.cancel(NOTIFICATION_ID)
    }

    // running is cleared under the lock that finds no next chapter, so no enqueue is left unserved.
    private fun next() = synchronized(this) { queue.firstOrNull()?.takeUnless { paused }.also { running = it != null } }

    private fun download() {
        val dir = File(context.filesDir, "downloads").apply { mkdirs() }
        fun button(label: String, action: String) =
            notifications.action(label, action, DownloadActionReceiver::class.java, action.hashCode())
        try {
            while (true) {
                val id = next() ?: break
                notifications.manager.notify(NOTIFICATION_ID, notifications.builder("Downloading chapter $id").setOngoing(true)
                    .addAction(button("Pause", DownloadActionReceiver.ACTION_PAUSE_CURRENT))
                    .addAction(button("Stop all", DownloadActionReceiver.ACTION_STOP_ALL)).build())
                val part = File(dir, "$id.part")
                apiUrl(context, "chapters/$id").openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
                // A chapter paused or stopped during its transfer is not kept.
                synchronized(this) {
                    // The file is renamed only if it is still the current, unpaused chapter. A
                    // paused chapter stays at the head as a .part file and is downloaded again.
                    if (!paused && queue.firstOrNull() == id && part.renameTo(File(dir, "$id"))) queue.removeFirst()
                }
            }
        } catch (e: IOException) {
            // The failed chapter stays queued for the next enqueue.
            synchronized(this) { running = false }
        }
        // A loop started since keeps its notification.
        synchronized(this) { if (!running) notifications.manager.cancel(NOTIFICATION_ID) }
    }

    companion object {
        const val NOTIFICATION_ID = 536870898
    }
}
