/*
 * Receives Firebase Cloud Messaging events: rotated tokens go to NativeUtilsModule, and messages
 * that carry a notification block are first offered to PushArrival.handToJs. Only when that
 * returns false does the service post a notification itself, after calling
 * PushDeepLink.ensureChannels. The tap target comes from an optional deep link in the data
 * payload, the entry's identity from the tag or message id, and the icon and color from
 * CarryNotificationLook. Data-only messages are logged and otherwise ignored.
 */
package com.dorvovik.carry

import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class CarryFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        private const val TAG = "CARRY_FCM"
        // Notification id for FCM-tagged entries. A new push with the same
        // tag overwrites the previous entry.
        private const val FCM_TAGGED_ID = 0
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "FCM token rotated")
        // Forward the new token to JS.
        NativeUtilsModule.sendPushTokenRefreshedEvent(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val notif = message.notification
        if (notif == null) {
            // Data-only messages still go through this path. Nothing to show.
            Log.d(TAG, "FCM data message received (data=${message.data.size} keys)")
            return
        }

        // 1. Try to hand the message to a live JS runtime first. If it
        //    takes it, the JS side is responsible for showing it.
        if (PushArrival.handToJs(message)) return

        // 2. No JS runtime took it — build the notification straight from
        //    the `RemoteMessage` notification block.
        PushDeepLink.ensureChannels(applicationContext)

        val deepLink = PushDeepLink.urlFrom(message.data)
        // A deep link opens MainActivity with ACTION_VIEW and that URI; NEW_TASK lets the activity
        // start from a non-Activity context.
        val intent: Intent? = if (deepLink != null) {
            Intent(Intent.ACTION_VIEW, deepLink, applicationContext, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } else {
            // Without a link the app's launcher intent is used; getLaunchIntentForPackage can
            // return null, which leaves intent null.
            packageManager.getLaunchIntentForPackage(packageName)
        }

        // Tagged pushes replace an existing entry with the same tag. Untagged
        // ones get an id derived from the message id (or the current time).
        val tag = notif.tag
        // Example: tag "order" gives key "order"; no tag and messageId "m1" gives key "m1"; with
        // neither, the current time in milliseconds as a string becomes the key.
        val key = tag ?: message.messageId ?: System.currentTimeMillis().toString()
        // Android identifies an entry by tag plus id, so tagged pushes all share id 0 and are told
        // apart by tag, while untagged pushes post with a null tag and the key's hash, keeping
        // distinct message ids as separate entries.
        val id = if (tag != null) FCM_TAGGED_ID else key.hashCode()

        // Without a tap target, drop the contentIntent.
        val tapIntent: PendingIntent? = intent?.let {
            // The request code is also key.hashCode(), so a repeat push with the same key reuses
            // and updates the matching PendingIntent under FLAG_UPDATE_CURRENT.
            PendingIntent.getActivity(
                applicationContext,
                key.hashCode(),
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        // Pushes sent on the quiet channel stay there with low priority;
        // everything else goes to the regular activity channel with high
        // priority.
        val channelId = notif.channelId
        val isQuietChannel = channelId == PushDeepLink.QUIET_CHANNEL_ID
        // A null or unknown channel id falls through to carry_activity, so only these two channels
        // are ever used here.
        val resolvedChannelId = if (isQuietChannel) {
            PushDeepLink.QUIET_CHANNEL_ID
        } else {
            PushDeepLink.CHANNEL_ID
        }
        // Priority only matters before Android 8, where channels do not exist; on newer devices
        // the channel's importance decides.
        val builder = CarryNotificationLook.apply(
            NotificationCompat.Builder(applicationContext, resolvedChannelId),
            applicationContext,
        )
            .setContentTitle(notif.title)
            .setContentText(notif.body)
            .setAutoCancel(true)
            // An update to an existing entry doesn't alert again.
            .setOnlyAlertOnce(true)
            .setPriority(
                if (isQuietChannel) NotificationCompat.PRIORITY_LOW
                else NotificationCompat.PRIORITY_HIGH
            )
        if (tapIntent != null) builder.setContentIntent(tapIntent)

        try {
            NotificationManagerCompat.from(applicationContext).notify(tag, id, builder.build())
        } catch (e: SecurityException) {
            // Notification permission not granted.
            Log.w(TAG, "Cannot post foreground push: notification permission denied", e)
        }
    }
}
