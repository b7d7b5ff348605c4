/*
 * Builds the player service's foreground notification. On Android O and later it first registers a
 * low-importance channel, because a notification posted there without a channel is not shown. The
 * caller gets the builder back and can add to it before posting.
 */
package de.belsarex.sleepapp.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

object NotificationHelper {

    private const val CHANNEL_ID = "sleep_player"

    /**
     * The player service's foreground notification, in its own channel.
     */
    fun getServiceNotification(context: Context, title: String, text: String): NotificationCompat.Builder {
        // Channels exist only from API 26. Creating an existing channel id again only updates its
        // name, so each call leaves one channel, named after the latest title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW))
        }
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title)
            .setContentText(text)
    }
}
