/*
 * Reads back the manga, chapters and notification id that LibraryUpdateNotifier puts in a button's
 * extras, under the extra names both sides share.
 */
package intents

import android.content.Intent

data class UpdateRequest(val mangaId: Long, val chapterIds: List<Long>, val notificationId: Int)

object UpdateIntentParser {
    const val EXTRA_MANGA_ID = "manga_id"
    const val EXTRA_CHAPTER_IDS = "chapter_ids"
    const val EXTRA_NOTIFICATION_ID = "notification_id"

    /** Null when an extra is missing. */
    fun parse(intent: Intent): UpdateRequest? {
        val chapterIds = intent.getLongArrayExtra(EXTRA_CHAPTER_IDS)
        // Presence is checked first, so the 0 defaults below are never returned.
        if (chapterIds == null || !intent.hasExtra(EXTRA_MANGA_ID) || !intent.hasExtra(EXTRA_NOTIFICATION_ID)) return null
        return UpdateRequest(intent.getLongExtra(EXTRA_MANGA_ID, 0), chapterIds.toList(), intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0))
    }
}
