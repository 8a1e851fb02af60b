/*
 * Turns each incoming Firebase message into either an immediate launch of MainActivity or a system
 * notification. The notification body and title, plus the data fields "type" and "sender", are
 * copied into the extras of an Intent for MainActivity, which is wrapped in a PendingIntent. A
 * "match" message fires that PendingIntent at once. A "chat" message whose sender equals
 * AuthManager.visibleChat is dropped. Every other message becomes a notification on a single
 * channel.
 */
package com.jalnotro.loveplace.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.activities.MainActivity
import com.jalnotro.loveplace.objects.AuthManager

class FCMMessasingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        // A null message is ignored.
        remoteMessage?.let { processMessage(it) }
    }

    private fun processMessage(message: RemoteMessage) {
        val messageString = message.notification?.body
        val titleString = message.notification?.title
        // When type or sender is absent, the extras hold null and the type matches neither check
        // below, so a notification is shown.
        val notificationType = message.data["type"]
        val fromId = message.data["sender"]

        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("type", notificationType)
        intent.putExtra("sender", fromId)
        intent.putExtra("body", messageString)
        intent.putExtra("title", titleString)
        // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already on top of the task,
        // delivering these extras to it instead of creating a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        // A time-based request code gives each message its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of earlier notifications.
        val contentIntent = PendingIntent.getActivity(this, System.currentTimeMillis().toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val icon = R.drawable.ic_love_notification_icon
        val color = ContextCompat.getColor(this, R.color.colorAccent)

        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channelId = "FCM_channel_01"
        val name = "Channel fCM"

        // Channels exist only from API 26; creating a channel whose id already exists leaves it as
        // it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel(channelId, name, importance)
            mNotificationManager.createNotificationChannel(mChannel)
        }

        if (notificationType == "match") {
            try {
                contentIntent.send()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            if (notificationType == "chat" && AuthManager.visibleChat == fromId) {
                return
            }
            val mBuilder = NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(icon)
                    .setContentTitle(titleString ?: getString(R.string.app_name))
                    .setStyle(NotificationCompat.BigTextStyle()
                            .bigText(messageString))
                    .setSound(soundUri)
                    .setColor(color)
                    .setAutoCancel(true)
                    .setVibrate(longArrayOf(1000, 1000))
                    .setContentText(messageString)
            mBuilder.setContentIntent(contentIntent)
            val notification = mBuilder.build()
            // The fixed id 0 means each new notification replaces the previous one.
            mNotificationManager.notify(0, notification)
        }

    }

}
