/*
 * Builds and posts chat push notifications, cancels them, and registers the notification channel
 * they use. sendDranebexChatNotification turns a KusPushNotification into a launch intent for the
 * activity named in a string resource and wraps it in a back-stack PendingIntent. It renders the
 * text as markdown with Markwon, and when the sender has both an avatar URL and a display name it
 * shows that sender through MessagingStyle with the avatar loaded by Glide. On Android O and
 * later, createDranebexNotificationChannel must run before posting, since the builder uses the
 * same channel id resource.
 */
package com.dranebex.ui.utils.helpers

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.MessagingStyle
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat

import com.bumptech.glide.Glide
import com.dranebex.core.providers.KusPushNotification
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.R

import io.noties.markwon.Markwon

import java.util.Calendar

fun NotificationManager.sendDranebexChatNotification(
    pushNotification: KusPushNotification,
    applicationContext: Context
) {
    val bundle = Bundle().apply {
        putString("openConversationWithId", pushNotification.conversationId)
        putString("openNewConversationWithDefaultMessage", null)
        putBoolean("show_chat", true)
        putBoolean("from_push_notification", true)
    }
    val intent = Intent().apply {
        // The target activity is looked up by class name from a string resource, so the launched
        // screen is chosen by resources rather than a compile-time class reference.
        setClassName(
            applicationContext,
            applicationContext.resources.getString(R.string.kus_notification_activity)
        )
        putExtras(bundle)
    }

    val stackBuilder: TaskStackBuilder = TaskStackBuilder.create(applicationContext)
    // Parent activities declared for the target are placed beneath it, so Back from the opened
    // chat walks up that stack instead of leaving the app.
    stackBuilder.addNextIntentWithParentStack(intent)
    // The request code is the conversation's, so each conversation's notifications keep their own
    // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of that conversation's only.
    val pendingIntent: PendingIntent? =
        stackBuilder.getPendingIntent(pushNotification.conversationId.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT)

    val receivedAt = Calendar.getInstance().timeInMillis
    var messagingStyle: MessagingStyle? = null
    // The sender style is built only when the user has both an avatar URL and a display name;
    // otherwise messagingStyle stays null and the plain-text branch below is used.
    pushNotification.user?.let { user ->
        if (user.avatarUrl != null && user.displayName != null) {
            val personBuilder = Person.Builder()
                .setName(user.displayName)
            val futureTarget =
                Glide.with(applicationContext)
                    .asBitmap()
                    .load(user.avatarUrl)
                    .submit()
            try {
                // get() blocks until Glide finishes loading the bitmap. Any failure is only
                // logged, so the person has no icon and the notification still posts.
                val imageBitmap = futureTarget.get()
                personBuilder.setIcon(IconCompat.createWithBitmap(imageBitmap))
            } catch (exception: Exception) {
                KusLog.kusLogError("Error getting agent avatar " + exception.message)
            }

            val person = personBuilder.build()
            val markwon = Markwon.create(applicationContext)
            val message = MessagingStyle.Message(
                markwon.toMarkdown(
                    pushNotification.displayText.trim()
                ),
                receivedAt,
                person
            )
            // The same person is both the conversation's user and the sender of its single
            // message.
            messagingStyle = MessagingStyle(person).addMessage(message)
        }
    }

    val channelId = applicationContext.resources.getString(R.string.kus_channel_id)
    // The channel id must match the one registered in createDranebexNotificationChannel.
    val builder = NotificationCompat.Builder(applicationContext, channelId)
        .setSmallIcon(R.drawable.ic_kus_chat_notification)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)

    // If messageStyle created, we have a user to display with the notification, else use just the text.
    messagingStyle?.let {
        builder.setStyle(messagingStyle)
    } ?: run {
        builder.setContentText(
            Markwon.create(applicationContext).toMarkdown(
                pushNotification.displayText.trim()
            )
        )
    }

    try {
        // Use the push text and conversation id so in case of many push notifications for
        // multiple conversations they all get dispatched.
        val notificationId = (pushNotification.displayText + "-" + pushNotification.conversationId).hashCode()
        // The same text in the same conversation gives the same id, so a repeated push replaces
        // the earlier notification instead of adding another.
        notify(notificationId, builder.build())
    } catch (exception: Exception) {
        exception.printStackTrace()
        KusLog.kusLogError("Error showing push notification " + exception.message)
    }
}


fun NotificationManager.cancelNotifications() {
    // Removes every notification this app has posted, not only chat ones.
    cancelAll()
}

fun Application.createDranebexNotificationChannel() {
    // Notification channels exist only from API 26, so older devices skip registration and post
    // without a channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val notificationChannel = NotificationChannel(
            resources.getString(R.string.kus_channel_id),
            resources.getString(R.string.kus_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        )
            .apply {
                setShowBadge(false)
                enableLights(true)
                lightColor = Color.RED
                enableVibration(true)
                vibrationPattern = longArrayOf(0)
                description = resources.getString(R.string.kus_channel_description)
            }

        val notificationManager = getSystemService(NotificationManager::class.java)
        // getSystemService can return null, which the safe call turns into skipping registration.
        notificationManager?.createNotificationChannel(notificationChannel)
    }
}
