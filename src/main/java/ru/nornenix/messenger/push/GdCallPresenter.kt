package ru.nornenix.messenger.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/**
 * Receives call broadcasts: stop-ringing requests, the active in-app call chat,
 * and call push payloads (`gd.call.payload` plus the optional `gd.call.appUserId`),
 * which present or dismiss the call card.
 */
class GdCallPresenter : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only the first matching branch runs, so a broadcast carrying several extras is handled
        // as stop-ringing first.
        when {
            intent.hasExtra(EXTRA_STOP_RINGING) -> {
                // Dismisses the card of the given chat; a negative chatId is ignored.
                val chatId = intent.getLongExtra(EXTRA_STOP_RINGING, -1L).takeIf { it >= 0 } ?: return
                GdCallCard(context).dismiss(chatId, "stopRinging")
            }
            intent.hasExtra(EXTRA_ACTIVE_CHAT) -> {
                // Records the chat of the call running in the app; a negative value clears it.
                GdCallState.activeChatId = intent.getLongExtra(EXTRA_ACTIVE_CHAT, -1L).takeIf { it >= 0 }
            }
            intent.hasExtra(EXTRA_CALL) -> {
                val json = intent.getStringExtra(EXTRA_CALL) ?: return
                val appUserId = intent.getLongExtra(EXTRA_APP_USER_ID, -1L).takeIf { it >= 0 }
                val data = runCatching { JSONObject(json) }.getOrNull() ?: return
                // chatId arrives as a string; " 42 " parses to 42, and a non-numeric value drops
                // the broadcast.
                val chatId = data.optString("chatId", "").trim().toLongOrNull() ?: return
                val eventIdentifier = data.optString("eventIdentifier", "")
                // goAsync keeps the receiver alive while the card work runs off the main thread;
                // runCatching ensures pending.finish() is reached even if the card throws.
                val pending = goAsync()
                Thread {
                    runCatching {
                        val card = GdCallCard(context)
                        // Any other eventIdentifier, including an empty one, dismisses the card.
                        if (eventIdentifier == INCOMING_CALL) card.present(data, chatId, appUserId)
                        else card.dismiss(chatId, eventIdentifier)
                    }
                    pending.finish()
                }.start()
            }
        }
    }

    companion object {
        const val EXTRA_CALL = "gd.call.payload"
        const val EXTRA_APP_USER_ID = "gd.call.appUserId"
        const val EXTRA_ACTIVE_CHAT = "gd.call.activeChat"
        const val EXTRA_STOP_RINGING = "gd.call.stopRinging"

        private const val INCOMING_CALL = "incomingCall"
    }
}
