/*
 * Detects new chapters across the library and drives their notifications. LibraryUpdateEngine
 * fetches the library and subtracts each manga's known chapter set kept in preferences. It has
 * LibraryUpdateNotifier post one notification per manga, with Download, Dismiss and Mute buttons,
 * and then records those chapters as known. LibraryUpdateFetcher handles the buttons: Download
 * queues the chapters, Mute adds the manga to the muted set the engine skips, and every action
 * cancels the notification.
 */
package updates

import android.content.Context
import android.os.Bundle
import com.melvonix.mangareader.data.apiUrl
import com.melvonix.mangareader.notifications.LibraryUpdateActionReceiver as Receiver
import downloads.DownloadManager
import intents.UpdateIntentParser
import intents.UpdateRequest
import org.json.JSONArray

// "known_<id>" holds a manga's notified chapters.
private fun libraryPrefs(context: Context) = context.getSharedPreferences("library_updates", Context.MODE_PRIVATE)

private const val MUTED = "muted"

class LibraryUpdateEngine(private val context: Context, private val notifier: LibraryUpdateNotifier) {
    private val prefs = libraryPrefs(context)

    fun update(manual: Boolean) {
        val library = JSONArray(apiUrl(context, "library").readText())
        val muted = prefs.getStringSet(MUTED, emptySet())!!
        var updated = 0
        for (manga in List(library.length()) { library.getJSONObject(it) }) {
            val id = manga.getLong("id")
            // Chapter ids are kept as strings to match the string sets in preferences.
            val chapters = manga.getJSONArray("chapters").let { array -> List(array.length()) { "${array.getLong(it)}" } }
            val known = prefs.getStringSet("known_$id", emptySet())!!
            // Example: chapters 11, 12, 13 against known {11, 12} leave [13].
            val new = chapters - known
            // A muted manga's known set is not updated either.
            if ("$id" in muted || new.isEmpty()) continue
            notifier.notifyManga(id, manga.getString("title"), new.map { it.toLong() })
            prefs.edit().putStringSet("known_$id", known + new).apply()
            updated++
        }
        // A user-started check always answers, even when nothing is new.
        if (updated > 0 || manual) notifier.notifyPreview(updated)
    }
}

class LibraryUpdateNotifier(context: Context) {
    val notificationHelper = NotificationHelper(context)

    fun notifyManga(mangaId: Long, title: String, chapterIds: List<Long>) {
        // The manga id, as an Int, serves as both the notification id and its buttons' request
        // code.
        val id = mangaId.toInt()
        val extras = Bundle().apply {
            putLong(UpdateIntentParser.EXTRA_MANGA_ID, mangaId)
            putLongArray(UpdateIntentParser.EXTRA_CHAPTER_IDS, chapterIds.toLongArray())
            putInt(UpdateIntentParser.EXTRA_NOTIFICATION_ID, id)
        }
        val builder = notificationHelper.builder(title).setContentText("${chapterIds.size} new chapters")
        for ((label, action) in listOf("Download" to Receiver.ACTION_LIBRARY_UPDATE_DOWNLOAD,
            "Dismiss" to Receiver.ACTION_LIBRARY_UPDATE_DISMISS, "Mute" to Receiver.ACTION_LIBRARY_UPDATE_MUTE)
        ) builder.addAction(notificationHelper.action(label, action, Receiver::class.java, id, extras))
        notificationHelper.manager.notify(id, builder.build())
    }

    fun notifyPreview(updatedManga: Int) {
        val dismiss = notificationHelper.action("Dismiss", Receiver.ACTION_LIBRARY_UPDATE_DISMISS_PREVIEW, Receiver::class.java, PREVIEW_ID)
        notificationHelper.manager.notify(PREVIEW_ID, notificationHelper.builder("Library updated")
            .setContentText("$updatedManga manga with new chapters").addAction(dismiss).build())
    }

    companion object {
        const val PREVIEW_ID = 536870897
    }
}

class LibraryUpdateFetcher(context: Context, private val downloads: DownloadManager, private val notifier: LibraryUpdateNotifier) {
    private val prefs = libraryPrefs(context)

    fun handleAction(action: String?, request: UpdateRequest) {
        if (action == Receiver.ACTION_LIBRARY_UPDATE_DOWNLOAD) downloads.enqueue(request.chapterIds)
        // The lock makes the read-then-write of the muted set atomic for callers sharing this
        // instance, so two mutes do not drop one another; commit writes before returning.
        if (action == Receiver.ACTION_LIBRARY_UPDATE_MUTE) synchronized(prefs) {
            prefs.edit().putStringSet(MUTED, prefs.getStringSet(MUTED, emptySet())!! + "${request.mangaId}").commit()
        }
        // A null tag matches notify(id, …), which posts with no tag.
        notifier.notificationHelper.manager.cancel(null, request.notificationId)
    }
}
