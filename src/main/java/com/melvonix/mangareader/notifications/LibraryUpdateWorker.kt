package com.melvonix.mangareader.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import updates.LibraryUpdateEngine

/**
 * Runs a library update check. Kept intentionally thin: the actual work lives in
 * [LibraryUpdateEngine]; the "manual" input flag marks a user-started run.
 */
class LibraryUpdateWorker(
    appContext: Context,
    params: WorkerParameters,
    private val engine: LibraryUpdateEngine,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // A missing "manual" key defaults to false, so runs scheduled without input count as
        // automatic.
        val manual = inputData.getBoolean("manual", false)
        engine.update(manual)
        // Success whenever update returns normally. No retry is requested.
        return Result.success()
    }
}
