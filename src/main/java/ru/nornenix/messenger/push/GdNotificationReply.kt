/*
 * Adds reply, like and mark-as-read actions to a chat message notification and handles taps on
 * them by sending the matching request to the account's messenger server, then rebuilding or
 * cancelling the notification. attach builds three broadcast PendingIntents that carry one random
 * token and the push payload. onReceive validates the intent and does the network work on a
 * background thread under goAsync. That work races an 8.5-second main-looper timeout, and an
 * AtomicBoolean decides which side reports. The reporting side calls updateResult, which finds the
 * live notification by chat tag and token. readChat and sessionIsCurrent serve both the like and
 * reply paths, so a read marker is posted only while the stored profile and cookies still match.
 */
package ru.nornenix.messenger.push

import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import java.io.BufferedReader
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.CookieJar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject
import ru.nornenix.readnotifications.GdNotificationGroup

class GdNotificationReply : BroadcastReceiver() {
    companion object {
        private const val ACTION = "ru.nornenix.messenger.REPLY"
        private const val LIKE_ACTION = "ru.nornenix.messenger.LIKE"
        private const val READ_ACTION = "ru.nornenix.messenger.READ"
        private const val INPUT = "gd.reply.text"
        private const val TOKEN = "gd.reply.token"
        private const val PAYLOAD = "gd.reply.payload"
        private const val THUMBS_UP = ""
        /**
         * Stores no cookies, uses no authenticator, and follows no redirects or retries, so each
         * request carries only the headers set on it. The 8-second call timeout sits just under
         * the 8.5-second expiry in onReceive.
         */
        private val client = OkHttpClient.Builder()
            .cookieJar(CookieJar.NO_COOKIES)
            .authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .callTimeout(8, TimeUnit.SECONDS)
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .writeTimeout(4, TimeUnit.SECONDS)
            .build()

        // Recently handled like/read actions, so a repeated tap is ignored
        private val consumedActions = mutableListOf<String>()

        /**
         * Returns without adding any action if chatId or messageId is missing, non-numeric or not
         * positive, or if no profile resolves for the payload's applicationUrl and user. All three
         * intents share one token. Their data URIs differ per action and token, which keeps the
         * PendingIntents from matching each other or another notification's, even though all use
         * request code 0.
         */
        internal fun attach(
            context: Context,
            builder: NotificationCompat.Builder,
            data: JSONObject
        ) {
            val chatId = data.optString("chatId").toLongOrNull()?.takeIf { it > 0 } ?: return
            val messageId = data.optString("messageId").toLongOrNull()?.takeIf { it > 0 } ?: return
            val applicationUserId = data.optString("applicationUserId").toLongOrNull()
            val profiles = GdProfiles(context)
            profiles.resolveForReply(data.optString("applicationUrl"), applicationUserId) ?: return
            val token = UUID.randomUUID().toString()
            val reply = Intent(context, GdNotificationReply::class.java).apply {
                action = ACTION
                setData(Uri.parse("gd-reply://action/$token"))
                putExtra(TOKEN, token)
                putExtra(PAYLOAD, data.toString())
            }
            // On S and later the reply intent is mutable because RemoteInput has to add the typed
            // text to it. The like and read intents carry no input and stay immutable.
            // FLAG_ONE_SHOT makes each intent usable only once.
            val replyIntent = PendingIntent.getBroadcast(
                context,
                0,
                reply,
                PendingIntent.FLAG_ONE_SHOT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    PendingIntent.FLAG_MUTABLE else 0
            )
            // string() returns an empty label if the asset or key is missing.
            val input = RemoteInput.Builder(INPUT).setLabel(string(context, "placeholder")).build()
            // setAuthenticationRequired asks the system to require the device to be unlocked
            // before the action fires.
            val action = NotificationCompat.Action.Builder(0, string(context, "reply"), replyIntent)
                .addRemoteInput(input)
                .setAllowGeneratedReplies(false)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                .setAuthenticationRequired(true)
                .build()
            val likeIntent = Intent(context, GdNotificationReply::class.java).apply {
                setAction(LIKE_ACTION)
                setData(Uri.parse("gd-like://action/$token"))
                putExtra(TOKEN, token)
                putExtra(PAYLOAD, data.toString())
            }
            val likePendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                likeIntent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )
            val like = NotificationCompat.Action.Builder(0, string(context, "likeIcon"), likePendingIntent)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_THUMBS_UP)
                .setAuthenticationRequired(true)
                .build()
            val readIntent = Intent(context, GdNotificationReply::class.java).apply {
                setAction(READ_ACTION)
                setData(Uri.parse("gd-read://action/$token"))
                putExtra(TOKEN, token)
                putExtra(PAYLOAD, data.toString())
            }
            val readPendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                readIntent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )
            val read = NotificationCompat.Action.Builder(0, string(context, "read"), readPendingIntent)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                .setAuthenticationRequired(true)
                .build()
            builder.addAction(like).addAction(action).addAction(read)
            // The token is stored in the notification's extras so updateResult can later match the
            // active notification to this set of actions.
            builder.addExtras(Bundle().apply { putString(TOKEN, token) })
        }

        /**
         * Locks on the application context so that concurrent results do not interleave their
         * rebuilds. If no active notification has this tag and token, for example because it was
         * dismissed or replaced, nothing happens. A successful read, or a like whose follow-up
         * chat read succeeded, cancels the notification. Every other outcome republishes it with a
         * status subtext and fresh actions.
         */
        private fun updateResult(
            context: Context,
            tag: String,
            token: String,
            data: JSONObject,
            text: String,
            success: Boolean,
            like: Boolean,
            read: Boolean,
            desiredLikeRemove: Boolean?,
            likeChatRead: Boolean = false
        ) {
            // Any failure while updating is swallowed, so the caller's pending.finish still runs.
            try {
                synchronized(context.applicationContext) {
                    val manager = context.getSystemService(NotificationManager::class.java) ?: return
                    val active = manager.activeNotifications.firstOrNull {
                        it.tag == tag && it.notification.extras
                            .getString(TOKEN) == token
                    } ?: return
                    if ((read && success) || (like && success && likeChatRead)) {
                        GdNotificationGroup.cancel(context, tag, active.id)
                        return
                    }
                    val state = NotificationCompat.Builder(
                        context,
                        active.notification
                    ).clearActions().setOnlyAlertOnce(true).apply {
                        // Only reply attempts put the typed text into the remote input history, so
                        // it shows under the message.
                        if (!like && !read) setRemoteInputHistory(arrayOf<CharSequence>(text))
                    }.setSubText(
                        string(
                            context,
                            when {
                                read -> "readFailed"
                                like -> if (success) "readFailed" else "reactionFailed"
                                else -> if (success) "sent" else "failed"
                            }
                        )
                    ).addExtras(
                        Bundle().apply {
                            // Turns off the progress spinner shown after a remote input is
                            // submitted, and hides smart replies.
                            putBoolean("android.remoteInputSpinner", false)
                            putBoolean("android.hideSmartReplies", true)
                        }
                    )
                    // Re-attaches with a copy of the payload, so the rebuilt notification gets a
                    // new token and new one-shot intents.
                    attach(
                        context,
                        state,
                        JSONObject(data.toString()).also {
                            // After a successful like the key is dropped, so the next tap decides
                            // again from the server's state. After a failure it is pinned to the
                            // intended outcome, so a retry aims at the same result.
                            if (like) {
                                it.remove("gdLikeRemove")
                                if (!success && desiredLikeRemove != null) {
                                    it.put("gdLikeRemove", desiredLikeRemove)
                                }
                            }
                        }
                    )
                    // Publishes under the same tag and id, replacing the old notification.
                    GdNotificationGroup.publish(context, tag, active.id, state.build())
                }
            } catch (e: Throwable) {
            }
        }

        /**
         * Reads and parses the asset file on every call. A missing file, bad JSON or a missing key
         * all yield an empty string.
         */
        internal fun string(context: Context, key: String): String {
            val language = Locale.getDefault().language
            val languageCode = if (language in listOf("", "", "")) language else ""
            return try {
                context.assets.open("gd-notification-reply-$languageCode.json")
                    .bufferedReader()
                    .use(BufferedReader::readText)
                    .let(::JSONObject)
                    .getString(key)
            } catch (e: Throwable) {
                ""
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val like = intent.action == LIKE_ACTION
        val read = intent.action == READ_ACTION
        // Only the three actions created by attach are handled.
        if ((intent.action != ACTION) && !like && !read) return
        // Like and read need no text. A reply with no RemoteInput result is dropped without any
        // status update.
        val text = if (like || read) ""
        else RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(INPUT)
            ?.toString()
            ?: return
        val token = intent.getStringExtra(TOKEN) ?: return
        val data = intent.getStringExtra(PAYLOAD)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: return
        val chatId = data.optString("chatId").toLongOrNull()?.takeIf { it > 0 } ?: return
        val messageId = data.optString("messageId").toLongOrNull()?.takeIf { it > 0 } ?: return
        // Duplicate taps are filtered by action and token, for like and read only. The list keeps
        // the newest 64 keys, dropping the oldest first, and it lives only as long as the process.
        val actionKey = "${intent.action}.$token"
        if (like || read) synchronized(consumedActions) {
            if (actionKey in consumedActions) return
            consumedActions.add(actionKey)
            if (consumedActions.size > 64) consumedActions.removeAt(0)
        }
        val chatTag = "chat.$chatId"
        val applicationContext = context.applicationContext
        // goAsync keeps the broadcast alive after onReceive returns. pending.finish must run
        // exactly once. The done flag ensures this: whichever of expire or the worker's finally
        // flips it first reports the result and finishes.
        val pending = goAsync()
        val done = AtomicBoolean(false)
        val activeCall = AtomicReference<Call?>()
        val likeRead = AtomicBoolean(false)
        val likeChatRead = AtomicBoolean(false)
        // Holds the payload's gdLikeRemove if present, otherwise null. The worker overwrites it
        // once the reactions are known.
        val desiredLikeRemove = AtomicReference<Boolean?>(
            data.takeIf { it.has("gdLikeRemove") }?.optBoolean("gdLikeRemove")
        )
        // Gives up on the request and reports the outcome if it takes too long
        val timeout = Handler(Looper.getMainLooper())
        // Runs on the main looper, so the cancel and the notification update move to a new thread.
        // A like counts as successful here only if its reaction request was already accepted
        // (likeRead). Replies and reads report failure.
        val expire = Runnable {
            if (done.compareAndSet(false, true)) Thread {
                try {
                    activeCall.get()?.cancel()
                    updateResult(
                        applicationContext,
                        chatTag,
                        token,
                        data,
                        text,
                        like && likeRead.get(),
                        like,
                        read,
                        desiredLikeRemove.get(),
                        likeChatRead.get()
                    )
                } finally {
                    pending.finish()
                }
            }.start()
        }
        // 8500 ms is half a second past the client's call timeout.
        timeout.postDelayed(expire, 8500)
        // Every early return@Thread leaves result false, and the finally block then reports
        // failure.
        Thread {
            var result = false
            try {
                // A blank reply is treated as a failed send.
                if (!like && !read && text.isBlank()) return@Thread
                val keyguard = applicationContext.getSystemService(KeyguardManager::class.java)
                // Nothing is sent while the device is locked.
                if (keyguard?.isDeviceLocked == true) return@Thread
                val profiles = GdProfiles(applicationContext)
                val applicationUrl = data.optString("applicationUrl")
                val userId = data.optString("applicationUserId").toLongOrNull()
                val profile = profiles.resolveForReply(applicationUrl, userId) ?: return@Thread
                // A like needs the profile's userId to find this account's own reaction.
                if (like && profile.userId == null) return@Thread
                val cookies = GdKeyValue.read(applicationContext, "session.cookies.${profile.id}")
                    ?: return@Thread
                // Splits the stored cookie string into name/value pairs. The auth header value
                // comes from one of them, and a non-empty SESSION cookie is also required. Without
                // either, the attempt fails.
                val cookieParts = cookies.split(*charArrayOf()).map { it.trim().split(*charArrayOf(), limit = 2) }
                val auth = cookieParts.firstOrNull { it.size == 2 && it[0] == "" }?.getOrNull(1)
                    ?.takeIf(String::isNotEmpty)
                    ?: return@Thread
                if (cookieParts.none { it.size == 2 && it[0] == "SESSION" && it[1].isNotEmpty() }) return@Thread
                val url = URL(profile.appUrl)
                // Only plain http or https URLs without embedded user info are used.
                if (url.protocol !in listOf("http", "https") || url.userInfo != null) return@Thread
                // For example, chatId 7 and messageId 42 give ".../message/42/reactions" for a
                // like, ".../chat/7/read" for a read and ".../chat/7/post" for a reply.
                val endpoint = profile.appUrl.trimEnd(*charArrayOf()) + "/api/messenger/chat/" +
                    when {
                        like -> "message/$messageId/reactions"
                        read -> "$chatId/read"
                        else -> "$chatId/post"
                    }
                var unreacting = false
                if (like) {
                    // A like first GETs the message's reactions, sending only the cookie header,
                    // to learn whether this account has already reacted.
                    val reactionsCall = Request.Builder()
                        .url(endpoint)
                        .header("Cookie", cookies)
                        .get()
                        .build()
                        .let(client::newCall)
                    activeCall.set(reactionsCall)
                    // The call is stored before this check so that expire can cancel it. If the
                    // timeout has already fired, the work stops here.
                    if (done.get()) return@Thread
                    reactionsCall.execute().use { response ->
                        if (!response.isSuccessful) return@Thread
                        val reactedByAccount = JSONArray(
                            response.body?.string() ?: return@Thread
                        ).let { reactions ->
                            (0 until reactions.length()).any {
                                // An entry counts only if its userId equals the profile's and its
                                // reaction equals THUMBS_UP.
                                reactions.optJSONObject(it)?.let { reaction ->
                                    reaction.optLong("userId") == profile.userId &&
                                        reaction.optString("reaction") == THUMBS_UP
                                } == true
                            }
                        }
                        // A pinned gdLikeRemove from a previous failed attempt takes precedence.
                        // Otherwise the tap toggles: an existing reaction is removed and a missing
                        // one is added.
                        unreacting = if (data.has("gdLikeRemove")) {
                            data.getBoolean("gdLikeRemove")
                        } else {
                            reactedByAccount
                        }
                        desiredLikeRemove.set(unreacting)
                        // If the server already matches the pinned intent, no reaction call is
                        // sent. For example, with gdLikeRemove=true and no existing reaction, the
                        // earlier removal evidently went through, so only the chat is marked read
                        // and the like counts as successful.
                        if (data.has("gdLikeRemove") && unreacting != reactedByAccount) {
                            likeRead.set(true)
                            readChat(
                                profile,
                                chatId,
                                cookies,
                                auth,
                                activeCall,
                                likeChatRead,
                                this@GdNotificationReply,
                                applicationContext,
                                data,
                                done
                            )
                            result = true
                            return@Thread
                        }
                    }
                }
                val message = when {
                    // Removing a like sends an empty JSON body with DELETE. Adding one sends the
                    // reaction.
                    like -> JSONObject().apply { if (!unreacting) put("reaction", THUMBS_UP) }
                    read -> JSONObject()
                    else -> JSONObject().apply {
                        put("text", text)
                        put("replyTo", messageId)
                        put("isMuted", false)
                        put("quoteOffset", JSONObject.NULL)
                    }
                }
                // Wraps a prebuilt JSON body but marks it one-shot, so OkHttp will not transmit it
                // a second time.
                val response = Request.Builder()
                    .url(endpoint)
                    .header("Cookie", cookies)
                    .header("", auth)
                    .method(
                        if (unreacting) "DELETE" else "POST",
                        object : RequestBody() {
                            val body = message.toString()
                                .toRequestBody("application/json; charset=utf-8".toMediaType())

                            override fun contentType() = body.contentType()

                            override fun contentLength() = body.contentLength()

                            override fun writeTo(sink: BufferedSink) {
                                body.writeTo(sink)
                            }

                            override fun isOneShot() = true
                        }
                    )
                    .build()
                    .let(client::newCall)
                activeCall.set(response)
                // Checks again right before sending, so nothing goes out after a timeout or a
                // profile or cookie change.
                if (!sessionIsCurrent(applicationContext, data, done, profile, cookies)) return@Thread
                response.execute().use { http ->
                    if (like && http.isSuccessful) {
                        likeRead.set(true)
                        readChat(
                            profile,
                            chatId,
                            cookies,
                            auth,
                            activeCall,
                            likeChatRead,
                            this@GdNotificationReply,
                            applicationContext,
                            data,
                            done
                        )
                    }
                    // result reflects only the main request. The outcome of the read that follows
                    // a like is carried separately in likeChatRead.
                    result = http.isSuccessful
                }
            } catch (e: Throwable) {
            } finally {
                // Reports only if the timer has not already done so, and removes the pending
                // timer.
                if (done.compareAndSet(false, true)) {
                    timeout.removeCallbacks(expire)
                    try {
                        updateResult(
                            applicationContext,
                            chatTag,
                            token,
                            data,
                            text,
                            result,
                            like,
                            read,
                            desiredLikeRemove.get(),
                            likeChatRead.get()
                        )
                    } finally {
                        pending.finish()
                    }
                }
            }
        }.start()
    }

    /**
     * Evaluates to false once the operation is done. It is also false if the payload now resolves
     * to a different profile id, appUrl or userId, or if the stored cookies for that profile have
     * changed, for example after a logout or account switch while a request was pending.
     */
    private fun sessionIsCurrent(
        context: Context,
        data: JSONObject,
        done: AtomicBoolean,
        profile: GdProfiles.Profile,
        cookies: String
    ) = !done.get() &&
        GdProfiles(context).resolveForReply(
            data.optString("applicationUrl"),
            data.optString("applicationUserId").toLongOrNull()
        ).let {
            it != null && it.id == profile.id && it.appUrl == profile.appUrl && it.userId == profile.userId
        } &&
        GdKeyValue.read(context, "session.cookies.${profile.id}") == cookies

    /**
     * Posts an empty JSON object to the chat's read endpoint after the session check. The outcome
     * goes into chatRead, and any exception counts as false.
     */
    private fun readChat(
        profile: GdProfiles.Profile,
        chatId: Long,
        cookies: String,
        auth: String,
        activeCall: AtomicReference<Call?>,
        chatRead: AtomicBoolean,
        reply: GdNotificationReply,
        context: Context,
        data: JSONObject,
        done: AtomicBoolean
    ) {
        if (!sessionIsCurrent(context, data, done, profile, cookies)) return
        val readCall = Request.Builder()
            .url(profile.appUrl.trimEnd(*charArrayOf()) + "/api/messenger/chat/$chatId/read")
            .header("Cookie", cookies)
            .header("", auth)
            .method(
                "POST",
                object : RequestBody() {
                    val body = "{}".toRequestBody("application/json; charset=utf-8".toMediaType())

                    override fun contentType() = body.contentType()

                    override fun contentLength() = body.contentLength()

                    override fun writeTo(sink: BufferedSink) {
                        body.writeTo(sink)
                    }

                    override fun isOneShot() = true
                }
            )
            .build()
            .let(client::newCall)
        // Stored so that expire can cancel this call while it is in flight.
        activeCall.set(readCall)
        chatRead.set(
            try {
                readCall.execute().use { it.isSuccessful }
            } catch (e: Throwable) {
                false
            }
        )
    }
}
