/*
 * Handles the user's rejection of an incoming call. The call card is dismissed at once, then a
 * background thread posts the rejection to the server with the resolved profile's stored session
 * cookies. If that fails and the device is unlocked, the thread opens a fallback link inside this
 * app. goAsync keeps the broadcast alive until the thread logs the outcome and finishes it. The
 * companion holds the extra keys that the senders of this broadcast use.
 */
package ru.nornenix.messenger.push

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class GdCallReject : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing or negative chat id ends handling, with no dismissal and no request.
        val chatId = intent.getLongExtra(EXTRA_CHAT_ID, -1L).takeIf { it >= 0 } ?: return
        val appUrl = intent.getStringExtra(EXTRA_APP_URL).orEmpty()
        val appUserId = intent.getLongExtra(EXTRA_APP_USER_ID, -1L).takeIf { it >= 0 }
        val fallbackUrl = intent.getStringExtra(EXTRA_FALLBACK).orEmpty()

        // Close this call's card right away.
        GdCallCard(context).dismiss(chatId, "callRejected")

        // The reject request runs off the main thread while the broadcast is kept alive.
        val pending = goAsync()
        Thread {
            // Any exception from reject becomes "failed: <simple class name>", so outcome is
            // always a string, and only "ok" counts as success.
            val outcome = runCatching { reject(context, chatId, appUrl, appUserId) }
                .getOrElse { "failed: ${it.javaClass.simpleName}" }
            // On a locked device the fallback link is not opened.
            val locked = runCatching {
                context.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked ?: false
            }.getOrDefault(false)
            // Any outcome other than "ok" asks for the fallback, including "no session" or "http
            // 401", unless the keyguard is locked. An empty fallback URL skips opening the link,
            // but the log still shows fallback=true.
            val wantsFallback = outcome != OUTCOME_OK && !locked
            if (wantsFallback && fallbackUrl.isNotEmpty()) {
                runCatching {
                    val uri = Uri.parse(fallbackUrl)
                    // setPackage keeps the view intent inside this app, and starting from a
                    // receiver context needs FLAG_ACTIVITY_NEW_TASK. The surrounding runCatching
                    // swallows any failure to start it.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, uri)
                            .setPackage(context.packageName)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
            log(
                "reject",
                "chatId=$chatId",
                "outcome=$outcome",
                "locked=$locked",
                "fallback=$wantsFallback",
                "source=native",
            )
            // This is reached on every path because every earlier step is wrapped in runCatching.
            pending.finish()
        }.start()
    }

    /** Posts the reject with the profile's stored session cookies; returns "ok" or a failure reason. */
    private fun reject(context: Context, chatId: Long, appUrl: String, appUserId: Long?): String {
        if (appUrl.isEmpty()) return "no app url"
        val profile = GdProfiles(context).resolve(appUrl, appUserId) ?: return "no profile"
        val cookie = GdKeyValue.read(context, "$COOKIES_KEY.${profile.id}").orEmpty()
        if (cookie.isEmpty()) return "no session"
        // For the cookie "a=1; XSRF-TOKEN=abc" this yields "abc". If no such cookie exists, no
        // XSRF header is sent.
        val xsrf = cookie.split("; ")
            .firstOrNull { it.startsWith("$XSRF_COOKIE=") }
            ?.substringAfter('=')
            .orEmpty()
        val base = appUrl.trimEnd('/')
        val connection = (URL("$base$API_PREFIX$REJECT_PATH").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Cookie", cookie)
            if (xsrf.isNotEmpty()) setRequestProperty(XSRF_HEADER, xsrf)
        }
        return try {
            OutputStreamWriter(connection.outputStream).use { it.write(JSONObject().put("chatId", chatId).toString()) }
            val code = connection.responseCode
            // A 403 gives "http 403". Connection errors throw instead and are turned into "failed:
            // ..." by the caller.
            if (code in 200..299) OUTCOME_OK else "http $code"
        } finally {
            connection.disconnect()
        }
    }

    private fun log(stage: String, vararg fields: String) {
        Log.i(LOG_TAG, "[gd] Push: $stage " + fields.joinToString(" "))
    }

    companion object {
        const val CALL_NOTIFICATION_ID = 1
        const val EXTRA_CHAT_ID = "gd.call.chatId"
        const val EXTRA_APP_URL = "gd.call.appUrl"
        const val EXTRA_APP_USER_ID = "gd.call.appUserId"
        const val EXTRA_FALLBACK = "gd.call.fallback"

        /** Notification tag of a chat's call. */
        fun callTag(chatId: Long) = "call.$chatId"

        /**
         * Cookies are read per profile under "session.cookies.<profile id>".
         */
        private const val COOKIES_KEY = "session.cookies"
        private const val API_PREFIX = "/api"
        private const val REJECT_PATH = "/mobile/calls/reject"
        private const val XSRF_COOKIE = "XSRF-TOKEN"
        private const val XSRF_HEADER = "X-XSRF-TOKEN"
        private const val TIMEOUT_MS = 10_000
        private const val LOG_TAG = "GdPush"
        private const val OUTCOME_OK = "ok"
    }
}
