package ru.nornenix.readnotifications

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.core.app.NotificationCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class GdReadNotificationsModule : Module() {

    override fun definition() = ModuleDefinition {
        Name("GdReadNotifications")

        AsyncFunction("dismissNotification") { tag: String ->
            val context = appContext.reactContext ?: return@AsyncFunction
            GdNotificationGroup.cancel(context, tag)
        }

        AsyncFunction("dismissNotifications") { tags: List<String> ->
            val context = appContext.reactContext ?: return@AsyncFunction
            GdNotificationGroup.batch(context) {
                for (tag in tags) GdNotificationGroup.cancel(context, tag)
            }
        }

        AsyncFunction("activeMessageIds") { chatId: Double ->
            val context: Context = appContext.reactContext ?: return@AsyncFunction emptyList<Double>()
            GdNotificationGroup.refresh(context)
            val nm = context.getSystemService(NotificationManager::class.java)
                ?: return@AsyncFunction emptyList<Double>()
            // Ids arrive from JavaScript as Double and any fraction is truncated; the tag must
            // match the one the chat notification was posted under.
            val tag = "chat.${chatId.toLong()}"
            // Only the first active notification with this tag is used.
            val match = nm.activeNotifications.firstOrNull { it.tag == tag }
                ?: return@AsyncFunction emptyList<Double>()
            // Ids go back as Double, so values above 2^53 lose precision.
            match.notification?.extras?.getLongArray(EXTRA_MESSAGE_IDS)?.map { it.toDouble() } ?: emptyList()
        }

        /**
         * Remove the messages whose ids are in [messageIds] from the chat's MessagingStyle
         * notification. If none remain, cancels the whole notification. Otherwise republishes
         * a tidied notification under the same tag and numeric id, rebuilt from the original
         * MessagingStyle with only the remaining messages; setOnlyAlertOnce keeps the update
         * silent.
         */
        AsyncFunction("dismissReadMessages") { chatId: Double, messageIds: List<Double> ->
            val context = appContext.reactContext ?: return@AsyncFunction
            GdNotificationGroup.batch(context) {
                val nm = context.getSystemService(NotificationManager::class.java)
                    ?: return@batch
                val tag = "chat.${chatId.toLong()}"
                val match = nm.activeNotifications.firstOrNull { it.tag == tag }
                    ?: return@batch

                val ids = match.notification.extras.getLongArray(EXTRA_MESSAGE_IDS)
                    ?: return@batch // no tracked message ids -> left untouched
                val dismissed = messageIds.map { it.toLong() }.toSet()
                // Indices, not ids, are kept so the same positions pick both the surviving ids and
                // the matching style messages, in their original order.
                val keepIndices = ids.indices.filter { ids[it] !in dismissed }
                // No shown id was in the dismissed set, so nothing is republished.
                if (keepIndices.size == ids.size) return@batch

                if (keepIndices.isEmpty()) {
                    // Every shown message was dismissed -> there is nothing left to notify about.
                    GdNotificationGroup.cancel(context, match.tag, match.id)
                    return@batch
                }

                val original = NotificationCompat.MessagingStyle
                    .extractMessagingStyleFromNotification(match.notification)
                    ?: return@batch // unparseable -> leave untouched
                val oldMessages = original.messages
                // Messages and tracked ids are paired by index, so a size mismatch means the index
                // mapping can't be trusted and the notification is left as is.
                if (oldMessages.size != ids.size) return@batch

                val style = NotificationCompat.MessagingStyle(original.user)
                    .setGroupConversation(original.isGroupConversation)
                original.conversationTitle?.let { style.setConversationTitle(it) }
                for (idx in keepIndices) style.addMessage(oldMessages[idx])

                // Republish carrying the refreshed style + bookkeeping; setOnlyAlertOnce
                // keeps this silent.
                val builder = NotificationCompat.Builder(context, match.notification)
                    .setStyle(style)
                    .setOnlyAlertOnce(true)
                    .setNumber(keepIndices.size)
                // This overwrites the tracked ids with only the remaining ones, so a later call
                // filters against what is still shown.
                builder.addExtras(Bundle().apply {
                    putLongArray(EXTRA_MESSAGE_IDS, keepIndices.map { ids[it] }.toLongArray())
                })
                GdNotificationGroup.publish(context, match.tag, match.id, builder.build())
            }
        }
    }

    private companion object {
        /**
         * Extras key carrying the shown message ids of a posted chat notification, read here
         * to drop dismissed messages from the style.
         */
        const val EXTRA_MESSAGE_IDS = "gd.messageIds"
    }
}
