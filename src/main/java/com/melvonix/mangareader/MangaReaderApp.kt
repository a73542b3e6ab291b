/*
 * Owns the one ApplicationComponent and gives WorkManager a factory that builds the three workers
 * with dependencies taken from it. The factory matches on the worker's class name; any other name
 * returns null, so WorkManager falls back to its default construction. onCreate schedules library
 * checks every 12 hours and announcements daily, and queues one outbox run.
 */
package com.melvonix.mangareader

import android.app.Application
import android.content.Context
import androidx.work.*
import com.melvonix.mangareader.notifications.AnnouncementsWorker
import com.melvonix.mangareader.notifications.LibraryUpdateWorker
import com.melvonix.mangareader.translation.ReportOutboxWorker
import dagger.hilt.internal.GeneratedComponentManager
import di.ApplicationComponent
import java.util.concurrent.TimeUnit

/** Receivers find the component through [generatedComponent]; the workers are built from it. */
class MangaReaderApp : Application(), GeneratedComponentManager<Any>, Configuration.Provider {
    /**
     * Built on first access, then shared as the same instance by receivers, workers and tests.
     */
    val component by lazy { ApplicationComponent(this) }

    override fun generatedComponent(): Any = component

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(object : WorkerFactory() {
            override fun createWorker(context: Context, name: String, params: WorkerParameters) = when (name) {
                LibraryUpdateWorker::class.java.name -> LibraryUpdateWorker(context, params, component.libraryUpdateEngineProvider.get())
                AnnouncementsWorker::class.java.name -> AnnouncementsWorker(context, params, component.announcementDeliveryProvider.get())
                ReportOutboxWorker::class.java.name -> ReportOutboxWorker(context, params, component.reportRelayProvider.get())
                else -> null
            }
        }).build()

    override fun onCreate() {
        super.onCreate()
        // KEEP leaves work already scheduled alone, so a restart does not reset its period.
        WorkManager.getInstance(this).apply {
            enqueueUniquePeriodicWork("library-update", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<LibraryUpdateWorker>(12, TimeUnit.HOURS).build())
            enqueueUniquePeriodicWork("announcements", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<AnnouncementsWorker>(1, TimeUnit.DAYS).build())
            // KEEP also drops this request while an earlier outbox run is still pending or
            // running; a finished run does not block it.
            enqueueUniqueWork("report-outbox", ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<ReportOutboxWorker>().build())
        }
    }
}
