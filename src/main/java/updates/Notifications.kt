/*
 * Wraps the notification manager for the app's single channel and delivers server announcements.
 * NotificationHelper registers the channel when it is constructed, and builds notifications and
 * broadcast buttons aimed at an explicit receiver class. AnnouncementDelivery fetches the
 * announcements and keeps those whose id is not in the seen set; it can post them, record them as
 * seen, or both.
 */
package updates

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.melvonix.mangareader.data.apiUrl
import org.json.JSONArray

private const val CHANNEL = "manga_reader"

class NotificationHelper(private val context: Context) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // Creating a channel that already exists does not duplicate it, so each helper can make
        // this call.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Manga reader", NotificationManager.IMPORTANCE_DEFAULT))
    }

    fun builder(title: String): Notification.Builder =
        Notification.Builder(context, CHANNEL).setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(title)

    // Each notification's own requestCode keeps its buttons' extras apart.
    fun action(label: String, action: String, receiver: Class<*>, requestCode: Int, extras: Bundle = Bundle()) =
        Notification.Action.Builder(null, label, PendingIntent.getBroadcast(
            context, requestCode, Intent(action).setClass(context, receiver).putExtras(extras),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )).build()
}

class AnnouncementDelivery(private val context: Context, private val notificationHelper: NotificationHelper) {
    private val prefs = context.getSharedPreferences("announcements", Context.MODE_PRIVATE)

    fun deliver(notify: Boolean, markSeen: Boolean) {
        val all = JSONArray(apiUrl(context, "announcements").readText())
        val seen = prefs.getStringSet("seen", emptySet())!!
        val fresh = List(all.length()) { all.getJSONObject(it) }.filter { it.getString("id") !in seen }
        // The announcement tag keeps these hashed ids apart from the untagged library and download
        // notifications that share the manager.
        if (notify) for (it in fresh) notificationHelper.manager.notify("announcement", it.getString("id").hashCode(),
            notificationHelper.builder(it.getString("title")).setContentText(it.getString("body")).build())
        if (markSeen) prefs.edit().putStringSet("seen", seen + fresh.map { it.getString("id") }).apply()
    }
}
