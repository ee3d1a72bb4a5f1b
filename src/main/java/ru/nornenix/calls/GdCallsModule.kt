/*
 * Exposes a native module named GdCalls to JavaScript for incoming-call handling. It recognises
 * the call screen by comparing the current activity's class name and intent data string with a
 * payload. It checks and cancels notifications tagged per user, and sends explicit broadcasts
 * carrying call extras to a presenter class in the same package. The one piece of shared state is
 * callActivity: rememberCallActivity fills it while the call screen is in front, and
 * finishCallActivity later reads and clears it. That means the remember call must happen first.
 */
package ru.nornenix.calls

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.ref.WeakReference

class GdCallsModule : Module() {
    /**
     * Held weakly so the module does not keep a finished activity alive. It stays empty until
     * rememberCallActivity finds a match.
     */
    private var callActivity = WeakReference<Activity>(null)

    override fun definition() = ModuleDefinition {
        Name("GdCalls")

        Function("isCallActivity") {
            val activity = appContext.currentActivity
            activity?.javaClass?.name == CALL_ACTIVITY
        }

        Function("rememberCallActivity") { payload: String ->
            val activity = appContext.currentActivity
            val matches =
                activity?.javaClass?.name == CALL_ACTIVITY &&
                    activity.intent.dataString == payload
            if (matches) {
                callActivity = WeakReference(activity)
                true
            } else {
                // When the current activity does not match, returns true only if the earlier
                // remembered activity is still alive and carries the same payload. For example,
                // after switching away from a remembered call screen with payload "x", calling
                // again with "x" still returns true.
                callActivity.get()?.takeUnless { it.isDestroyed }?.intent?.dataString == payload
            }
        }

        Function("isCallPending") { appUserId: Double, payload: String ->
            val context = appContext.reactContext ?: return@Function false
            val manager =
                context.getSystemService(NotificationManager::class.java) ?: return@Function false
            // The user id arrives from JavaScript as a Double and is truncated, so 42.0 gives the
            // tag "call.42". stopRinging cancels this same tag with notification id 1.
            val tag = "call.${appUserId.toLong()}"
            // A null notification list counts as no pending call.
            return@Function manager.activeNotifications?.any {
                it.tag == tag &&
                    it.notification.extras.getString("gd.call.token") == payload
            } ?: false
        }

        AsyncFunction("stopRinging") { appUserId: Double ->
            val context = appContext.reactContext ?: return@AsyncFunction "no-context"
            val manager = context.getSystemService(NotificationManager::class.java)
            // Cancels the notification first, then sends the stop-ringing user id to the presenter
            // in a broadcast.
            manager?.cancel("call.${appUserId.toLong()}", 1)
            val intent = Intent().apply {
                // Setting the class name inside this package makes the broadcast explicit, so only
                // that receiver class gets it.
                setClassName(context.packageName, PRESENTER)
                putExtra(EXTRA_STOP_RINGING, appUserId.toLong())
            }
            context.sendBroadcast(intent)
            return@AsyncFunction "stopped"
        }

        Function("canUseFullScreenIntent") {
            // Below Android 14 there is no full-screen-intent permission to check, so the answer
            // is always true.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return@Function true
            val context = appContext.reactContext ?: return@Function false
            context.getSystemService(NotificationManager::class.java)
                ?.canUseFullScreenIntent() ?: false
        }

        AsyncFunction("openFullScreenIntentSettings") {
            val activity = appContext.currentActivity ?: return@AsyncFunction "no-activity"
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return@AsyncFunction "not-required"
            }
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:${activity.packageName}")
                )
            )
            return@AsyncFunction "opened"
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("finishCallActivity") { payload: String ->
            val activity = callActivity.get() ?: return@AsyncFunction "no-call-activity"
            // A destroyed activity, or one for a different payload, is left alone and the
            // reference is kept.
            if (activity.isDestroyed || activity.intent.dataString != payload) {
                return@AsyncFunction "stale-call-activity"
            }

            activity.finish()
            // Clearing the reference means a repeated call returns "no-call-activity" instead of
            // finishing again.
            callActivity.clear()
            return@AsyncFunction "finished"
        }.runOnQueue(Queues.MAIN)

        OnModuleCreate {
            // Registration happens only if a React context exists when the module is created.
            appContext.reactContext?.let(GdVideoBackground::register)
        }

        Function("isVideoBackgroundSupported") {
            GdVideoBackground.isSupported()
        }

        AsyncFunction("handleCallEvent") { payload: String, appUserId: Double? ->
            val context = appContext.reactContext ?: return@AsyncFunction "no-context"
            val intent = Intent().apply {
                setClassName(context.packageName, PRESENTER)
                putExtra(EXTRA_CALL, payload)
                // A missing user id is sent as -1, the same convention setActiveCall uses.
                putExtra(EXTRA_APP_USER_ID, appUserId?.toLong() ?: -1L)
            }
            context.sendBroadcast(intent)
            return@AsyncFunction "sent"
        }

        AsyncFunction("setActiveCall") { appUserId: Double? ->
            val context = appContext.reactContext ?: return@AsyncFunction "no-context"
            val intent = Intent().apply {
                setClassName(context.packageName, PRESENTER)
                putExtra(EXTRA_ACTIVE_CHAT, appUserId?.toLong() ?: -1L)
            }
            context.sendBroadcast(intent)
            return@AsyncFunction "sent"
        }

        AsyncFunction("setShowWhenLocked") { enabled: Boolean ->
            val activity = appContext.currentActivity ?: return@AsyncFunction "no-activity"
            val isCallActivity = activity.javaClass.name == CALL_ACTIVITY
            "call-only=$isCallActivity,requested=$enabled"
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("moveToBackground") {
            val activity = appContext.currentActivity ?: return@AsyncFunction "no-activity"
            // Moves the whole task to the back even when this activity is not the root. Android
            // returns false when the task is not moved.
            if (activity.moveTaskToBack(true)) "moved" else "not-moved"
        }.runOnQueue(Queues.MAIN)
    }

    private companion object {
        const val CALL_ACTIVITY = "ru.nornenix.messenger.push.GdCallActivity"
        const val PRESENTER = "ru.nornenix.messenger.push.GdCallPresenter"
        const val EXTRA_ACTIVE_CHAT = "gd.call.activeChat"
        const val EXTRA_APP_USER_ID = "gd.call.appUserId"
        const val EXTRA_CALL = "gd.call.payload"
        const val EXTRA_STOP_RINGING = "gd.call.stopRinging"
    }
}
