/*
 * Builds, shows, silences and cancels the incoming-call notification for one chat. present turns a
 * call push into a card. Tapping the card or its answer action opens GdCallActivity through a call
 * link, and the decline action broadcasts to GdCallReject. The card rings and goes full screen
 * only when no other call is running. Every card is keyed by the chat's tag and one shared id, so
 * dismiss and silenceForAnswer reach it by the same key. The token in the extras lets
 * silenceForAnswer touch only the card of one call.
 */
package ru.nornenix.messenger.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.Locale
import org.json.JSONObject
import ru.nornenix.messenger.R

/**
 * The incoming call card: notification tag [GdCallReject.callTag], id
 * [GdCallReject.CALL_NOTIFICATION_ID], with the call's token in the `gd.call.token` extra.
 */
class GdCallCard(private val context: Context) {

    fun present(data: JSONObject, chatId: Long, appUserId: Long?) {
        // The call already runs in the app.
        if (GdCallState.activeChatId == chatId) return log("skip", "chatId=$chatId", "reason=active")
        // Another call runs in the app: the card is shown without ringing or opening full screen.
        val busy = GdCallState.busy()
        // A missing token or applicationUrl becomes an empty string. A null appUserId goes to
        // profile lookup as is and into the decline intent as -1.
        val token = data.optString("token", "")
        val appUrl = data.optString("applicationUrl", "")
        val locale = Locale.getDefault().language
        val profile = GdProfiles(context).resolve(appUrl, appUserId)
        val names = GdChatName(context)
        val chat = names.of(chatId, locale, profile?.id)
        val group = chat.isGroupCall(data)
        // An empty chat name falls back to the localized unknown-caller text, which is also what
        // the avatar lookup receives.
        val name = chat.name.ifEmpty { context.getString(R.string.call_unknown_caller) }
        val avatar = GdNotificationAvatar(context).forCall(
            group,
            data.optString("initiatorContactId").toLongOrNull(),
            chat.chatAvatarId,
            name,
            profile?.id,
        )
        val link = callLink(chatId, token)
        val open = activityIntent(link)
        val declineLink = link.buildUpon().appendQueryParameter("action", "decline").build()
        val decline = Intent(context, GdCallReject::class.java)
            .setData(declineLink)
            .putExtra(GdCallReject.EXTRA_CHAT_ID, chatId)
            .putExtra(GdCallReject.EXTRA_APP_URL, appUrl)
            .putExtra(GdCallReject.EXTRA_APP_USER_ID, appUserId ?: -1L)
            .putExtra(GdCallReject.EXTRA_FALLBACK, declineLink.toString())
        // The actions keep this order, so decline is action 0 and answer is action 1. Ongoing
        // keeps the card from being swiped away.
        val builder = NotificationCompat.Builder(context, channel())
            .setSmallIcon(R.drawable.ic_call)
            .setLargeIcon(avatar.bitmap)
            .setContentTitle(name)
            .setContentText(context.getString(if (group) R.string.call_incoming_group else R.string.call_incoming))
            .setSubText(profile?.let { names.ownUserName(it, locale) }?.takeIf(String::isNotEmpty))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(true)
            .setSilent(busy)
            .setContentIntent(open)
            .addAction(0, context.getString(R.string.call_decline), PendingIntent.getBroadcast(context, 0, decline, FLAGS))
            .addAction(0, context.getString(R.string.call_answer), activityIntent(link.buildUpon().appendQueryParameter("action", "accept").build()))
            .addExtras(Bundle().apply { putString(EXTRA_TOKEN, token) })
        // A busy card stays quiet: there is no full-screen launch over the running call.
        if (!busy) builder.setFullScreenIntent(open, true)
        val card = builder.build()
        // Rings until the card is answered, declined or dismissed.
        if (!busy) card.flags = card.flags or Notification.FLAG_INSISTENT
        // The same tag and id for a chat mean a repeated push replaces that chat's card rather
        // than adding a second one.
        NotificationManagerCompat.from(context).notify(GdCallReject.callTag(chatId), GdCallReject.CALL_NOTIFICATION_ID, card)
        log("present", "chatId=$chatId", "group=$group", "busy=$busy", "avatar=${avatar.source}")
    }

    fun dismiss(chatId: Long, reason: String) {
        NotificationManagerCompat.from(context).cancel(GdCallReject.callTag(chatId), GdCallReject.CALL_NOTIFICATION_ID)
        log("dismiss", "chatId=$chatId", "reason=$reason")
    }

    /** Stops the ringing of the chat's card with this token; the card stays shown. */
    fun silenceForAnswer(chatId: Long, token: String) {
        val tag = GdCallReject.callTag(chatId)
        // The token check leaves a newer call's card for the same chat ringing. If no card
        // matches, there is nothing to silence.
        val shown = context.getSystemService(NotificationManager::class.java)?.activeNotifications?.firstOrNull {
            it.tag == tag && it.id == GdCallReject.CALL_NOTIFICATION_ID &&
                it.notification.extras.getString(EXTRA_TOKEN) == token
        } ?: return
        // The card is rebuilt from the shown notification, so title, actions and extras stay.
        // onlyAlertOnce keeps the re-post from sounding again.
        val silent = NotificationCompat.Builder(context, shown.notification)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setFullScreenIntent(null, false)
            .build()
        // The insistent bit is copied over from the shown card, so it has to be cleared on the
        // flags directly.
        silent.flags = silent.flags and Notification.FLAG_INSISTENT.inv()
        NotificationManagerCompat.from(context).notify(tag, GdCallReject.CALL_NOTIFICATION_ID, silent)
        log("silence", "chatId=$chatId")
    }

    private fun callLink(chatId: Long, token: String): Uri = Uri.Builder()
        .scheme(context.packageName)
        .authority("call")
        .appendQueryParameter("chatId", chatId.toString())
        .appendQueryParameter("token", token)
        .build()

    /**
     * Every activity intent uses request code 0. They remain distinct PendingIntents because their
     * data links differ, and FLAG_UPDATE_CURRENT refreshes the extras of an equal one.
     */
    private fun activityIntent(link: Uri): PendingIntent = PendingIntent.getActivity(
        context,
        0,
        Intent(context, GdCallActivity::class.java).setData(link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        FLAGS,
    )

    /**
     * On Android O and later a channel's sound and importance are fixed once it exists, so they
     * are only set when it is first created. Older versions just get the id.
     */
    private fun channel(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(NotificationManager::class.java)
            if (manager != null && manager.getNotificationChannel(CHANNEL) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(CHANNEL, context.getString(R.string.call_channel), NotificationManager.IMPORTANCE_HIGH).apply {
                        setSound(
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build(),
                        )
                    }
                )
            }
        }
        return CHANNEL
    }

    /**
     * Lines look like "[gd] Push: call.skip chatId=5 reason=active", which the tests search for.
     */
    private fun log(stage: String, vararg fields: String) {
        Log.i(LOG_TAG, "[gd] Push: call.$stage " + fields.joinToString(" "))
    }

    private companion object {
        const val CHANNEL = "gd.calls"
        const val EXTRA_TOKEN = "gd.call.token"
        const val LOG_TAG = "GdPush"
        /**
         * FLAG_IMMUTABLE or FLAG_MUTABLE is required for PendingIntents when targeting Android 12
         * and later.
         */
        const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }
}
