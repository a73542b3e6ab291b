/*
 * Each broadcast first resolves the download manager from the application component under a
 * double-checked lock. For either action constant, it then hands the action and intent to the
 * manager on an IO coroutine, with goAsync keeping the broadcast open until that coroutine ends.
 * Any other action stops after that resolution.
 */
package com.melvonix.mangareader.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager
import di.ApplicationComponent
import downloads.DownloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Receives the pause-current and stop-all download actions. */
class DownloadActionReceiver : BroadcastReceiver() {

  lateinit var downloadManager: DownloadManager

  val initLock = Any()

  /**
   * Volatile so a thread that reads true without taking the lock also sees the downloadManager
   * written before it.
   */
  @Volatile var initialized = false

  override fun onReceive(context: Context, intent: Intent) {
    ensureInitialized(context, intent)

    val action = intent.action
    when (action) {
      ACTION_PAUSE_CURRENT, ACTION_STOP_ALL -> {
        // goAsync keeps the broadcast alive after onReceive returns, and finish in the finally
        // block releases it even when handleAction throws.
        val pending = goAsync()
        CoroutineScope(Job() + Dispatchers.IO).launch {
          try {
            downloadManager.handleAction(action, intent)
          } finally {
            pending.finish()
          }
        }
      }
    }
  }

  // Resolves the dependencies from the application component once.
  fun ensureInitialized(context: Context, intent: Intent) {
    if (!initialized) {
      synchronized(initLock) {
        if (!initialized) {
          val component = BroadcastReceiverComponentManager.generatedComponent(context) as ApplicationComponent
          downloadManager = component.downloadManagerProvider.get()
          initialized = true
        }
      }
    }
  }

  companion object {
    const val ACTION_PAUSE_CURRENT = "com.example.mangareader.action.PAUSE_CURRENT_DOWNLOAD"
    const val ACTION_STOP_ALL = "com.example.mangareader.action.STOP_ALL_DOWNLOADS"
  }
}
