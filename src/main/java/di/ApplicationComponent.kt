/*
 * Builds the app's services on demand. Each provider wraps a lazy, so every get returns one
 * instance, created by the first caller; the default synchronized lazy guards concurrent first
 * calls.
 */
package di

import android.content.Context
import downloads.DownloadManager
import javax.inject.Provider
import reports.ReportRelay
import updates.AnnouncementDelivery
import updates.LibraryUpdateEngine
import updates.LibraryUpdateFetcher
import updates.LibraryUpdateNotifier

/** One instance of each dependency, made on first use. */
class ApplicationComponent(context: Context) {
    private fun <T> single(create: () -> T) = lazy(create).let { Provider { it.value } }

    /**
     * Refers to a provider declared further down, which works because the lambda runs only on get,
     * after construction. The download manager and announcements share the notifier's helper.
     */
    val downloadManagerProvider = single { DownloadManager(context, libraryUpdateNotifierProvider.get().notificationHelper) }
    val libraryUpdateNotifierProvider = single { LibraryUpdateNotifier(context) }
    val libraryUpdateFetcherProvider = single {
        LibraryUpdateFetcher(context, downloadManagerProvider.get(), libraryUpdateNotifierProvider.get())
    }
    val libraryUpdateEngineProvider = single { LibraryUpdateEngine(context, libraryUpdateNotifierProvider.get()) }
    val announcementDeliveryProvider = single {
        AnnouncementDelivery(context, libraryUpdateNotifierProvider.get().notificationHelper)
    }
    val reportRelayProvider = single { ReportRelay(context) }
}
