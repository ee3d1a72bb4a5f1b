/*
 * Drives the GdCalls module through the JS bridge against a real GdCallActivity started from a
 * call link. It checks how the module remembers and finishes that activity, reports full-screen
 * and picture-in-picture support, stores the active call and moves the task back.
 */
package ru.nornenix.calls

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.nornenix.js
import ru.nornenix.messenger.MainActivity
import ru.nornenix.messenger.push.GdCallActivity
import ru.nornenix.messenger.push.GdCallState

@RunWith(RobolectricTestRunner::class)
class GdCallsTest {
    private val link = "ru.nornenix.messenger://call?chatId=1&token=t"

    private fun call() = Robolectric.buildActivity(GdCallActivity::class.java, Intent().setData(Uri.parse(link))).setup()

    @Test
    fun callActivityIsRememberedAndFinishedOnce() {
        // Trace: with nothing remembered, finishing gives no-call-activity. A link with an extra
        // &x differs from the activity's own and is refused. With MainActivity in front,
        // isCallActivity turns false, yet the call activity can still be remembered.
        val call = call()
        assertEquals("no-call-activity", js("GdCalls", "finishCallActivity", link))
        assertEquals(true, js("GdCalls", "isCallActivity"))
        assertEquals(false, js("GdCalls", "rememberCallActivity", "$link&x"))
        assertEquals(true, js("GdCalls", "rememberCallActivity", link))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(false, js("GdCalls", "isCallActivity"))
        assertEquals(true, js("GdCalls", "rememberCallActivity", link))
        // A different link gives stale-call-activity and leaves the activity alone. The matching
        // link finishes it once, after which nothing is remembered.
        assertEquals("stale-call-activity", js("GdCalls", "finishCallActivity", "$link&x"))
        assertEquals("finished", js("GdCalls", "finishCallActivity", link))
        assertTrue(call.get().isFinishing)
        assertEquals("no-call-activity", js("GdCalls", "finishCallActivity", link))

        // A remembered activity that is then destroyed counts as stale and can no longer be
        // remembered.
        call().also { js("GdCalls", "rememberCallActivity", link) }.destroy()
        assertEquals("stale-call-activity", js("GdCalls", "finishCallActivity", link))
        assertEquals(false, js("GdCalls", "rememberCallActivity", link))
    }

    @Test
    fun fullScreenIntentSettingsOpenForThisApp() {
        val activity = call().get()
        val nm = activity.getSystemService(NotificationManager::class.java)
        assertEquals(nm!!.canUseFullScreenIntent(), js("GdCalls", "canUseFullScreenIntent"))
        assertEquals("opened", js("GdCalls", "openFullScreenIntentSettings"))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, next.action)
        assertEquals("package:ru.nornenix.messenger", next.dataString)
    }

    @Test
    fun videoBackgroundFollowsPictureInPicture() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        call()
        // The feature is read from the package manager on every call, so flipping it flips the
        // answer.
        pm.setSystemFeature(FEATURE_PICTURE_IN_PICTURE, true)
        assertEquals(true, js("GdCalls", "isVideoBackgroundSupported"))
        pm.setSystemFeature(FEATURE_PICTURE_IN_PICTURE, false)
        assertEquals(false, js("GdCalls", "isVideoBackgroundSupported"))
    }

    @Test
    fun activeCallIsSetAndCleared() {
        call()
        // JS numbers arrive as doubles: 42.0 is stored as chat id 42, and null clears it.
        js("GdCalls", "setActiveCall", 42.0)
        assertEquals(42L, GdCallState.activeChatId)
        js("GdCalls", "setActiveCall", null)
        assertEquals(null, GdCallState.activeChatId)
    }

    @Test
    fun showWhenLockedAndMoveToBackground() {
        val activity = call().get()
        assertEquals("call-only=true,requested=true", js("GdCalls", "setShowWhenLocked", true))
        assertEquals("moved", js("GdCalls", "moveToBackground"))
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }
}
