/*
 * Runs the announcement delivery as background work, passing true for both of its flags. It
 * returns success whenever deliver completes without throwing, and the worker reads no input data.
 */
package com.melvonix.mangareader.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import updates.AnnouncementDelivery

/** Background worker that only runs the announcement delivery. */
class AnnouncementsWorker(
    appContext: Context,
    params: WorkerParameters,
    private val delivery: AnnouncementDelivery,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        delivery.deliver(true, true)
        return Result.success()
    }
}
