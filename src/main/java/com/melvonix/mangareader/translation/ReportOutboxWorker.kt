package com.melvonix.mangareader.translation

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import reports.ReportRelay

/**
 * Sends queued reports through [ReportRelay] on the IO dispatcher. Asks WorkManager to retry when
 * the relay returns true or the attempt fails; cancellation is passed on.
 */
class ReportOutboxWorker(
    context: Context,
    params: WorkerParameters,
    private val relay: ReportRelay,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            // drain runs on the IO dispatcher, off the worker's default dispatcher.
            val remaining = withContext(Dispatchers.IO) {
                relay.drain()
            }
            if (remaining) Result.retry() else Result.success()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
