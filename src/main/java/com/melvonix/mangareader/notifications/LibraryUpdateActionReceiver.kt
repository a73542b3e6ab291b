/*
 * Each broadcast first resolves the fetcher and notifier under a double-checked lock, so every
 * path through onReceive can use them. The dismiss-preview action is handled at once on the
 * calling thread. The three request actions are parsed into a request and passed to the fetcher on
 * a background coroutine. Unknown actions, and intents the parser rejects, end the call without
 * starting any work.
 */
package com.melvonix.mangareader.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager
import di.ApplicationComponent
import intents.UpdateIntentParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import updates.LibraryUpdateFetcher
import updates.LibraryUpdateNotifier

/**
 * Receives the Download, Dismiss, Mute and Dismiss-preview actions fired from a library-update
 * notification. Dismiss-preview cancels the preview notification directly; the other actions
 * run on the IO dispatcher under [goAsync].
 */
class LibraryUpdateActionReceiver : BroadcastReceiver() {

    lateinit var fetcher: LibraryUpdateFetcher
    lateinit var notifier: LibraryUpdateNotifier

    /**
     * Volatile so the fetcher and notifier writes made under the lock are visible to threads that
     * read true without locking.
     */
    @Volatile
    var initialized = false
    val initLock = Any()

    // Resolves the dependencies from the application component once.
    fun ensureInitialized(context: Context, intent: Intent) {
        if (!initialized) {
            synchronized(initLock) {
                // Rechecked under the lock so concurrent first broadcasts resolve the component
                // only once.
                if (!initialized) {
                    val component = BroadcastReceiverComponentManager.generatedComponent(context) as ApplicationComponent
                    fetcher = component.libraryUpdateFetcherProvider.get()
                    notifier = component.libraryUpdateNotifierProvider.get()
                    initialized = true
                }
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        ensureInitialized(context, intent)
        val action = intent.action
        when (action) {
            ACTION_LIBRARY_UPDATE_DISMISS_PREVIEW -> {
                // Runs synchronously and returns before goAsync, so this action starts no
                // background work and needs no parsed request.
                notifier.notificationHelper.manager.cancel(null, LibraryUpdateNotifier.PREVIEW_ID)
                return
            }
            // Only these three actions reach the parse and dispatch steps below; every other
            // action returns in the else branch.
            ACTION_LIBRARY_UPDATE_DOWNLOAD,
            ACTION_LIBRARY_UPDATE_DISMISS,
            ACTION_LIBRARY_UPDATE_MUTE,
                -> Unit
            else -> return
        }
        // A null parse result drops the broadcast before goAsync is called, so no pending result
        // is left unfinished.
        val request = UpdateIntentParser.parse(intent) ?: return
        val pending = goAsync()
        CoroutineScope(Job() + Dispatchers.IO).launch {
            try {
                fetcher.handleAction(action, request)
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_LIBRARY_UPDATE_DISMISS_PREVIEW = "com.example.mangareader.action.LIBRARY_UPDATE_DISMISS_PREVIEW"
        const val ACTION_LIBRARY_UPDATE_DOWNLOAD = "com.example.mangareader.action.LIBRARY_UPDATE_DOWNLOAD"
        const val ACTION_LIBRARY_UPDATE_DISMISS = "com.example.mangareader.action.LIBRARY_UPDATE_DISMISS"
        const val ACTION_LIBRARY_UPDATE_MUTE = "com.example.mangareader.action.LIBRARY_UPDATE_MUTE"
    }
}
