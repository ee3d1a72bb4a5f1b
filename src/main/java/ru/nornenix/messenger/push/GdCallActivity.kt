package ru.nornenix.messenger.push

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class GdCallActivity : ReactActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Silence the call card for an accepted call before the React host starts.
        silenceAnswer(intent)
        // Show over the keyguard and wake the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Passes null instead of savedInstanceState, so a recreated activity never restores saved
        // state into the React host.
        super.onCreate(null)
    }

    /**
     * Must match the component name registered on the JS side.
     */
    override fun getMainComponentName(): String = "main"

    override fun createReactActivityDelegate(): ReactActivityDelegate {
        return ReactActivityDelegateWrapper(
            this,
            true,
            object : DefaultReactActivityDelegate(
                this,
                mainComponentName,
                DefaultNewArchitectureEntryPoint.fabricEnabled
            ) {
                override fun getLaunchOptions(): Bundle? = Bundle().also {
                    // Tells the JS side it runs as the call-only screen and passes the call link.
                    it.putBoolean("androidCallOnly", true)
                    // Reads the activity's current intent, which onNewIntent replaces; null when
                    // the intent carries no data link.
                    it.putString("androidCallLink", intent?.dataString)
                }
            }
        )
    }

    override fun onNewIntent(intent: Intent) {
        // Keep the latest intent so the launch link reflects the newest call state.
        silenceAnswer(intent)
        setIntent(intent)
        super.onNewIntent(intent)
    }

    // Back finishes the activity.
    override fun invokeDefaultOnBackPressed() {
        finish()
    }

    // For an "accept" link carrying chatId and token, silences the matching call card.
    private fun silenceAnswer(intent: Intent) {
        val data = intent.data ?: return
        if (data.getQueryParameter("action") != "accept") return
        // A missing or non-numeric chatId, or a missing token, leaves the card untouched.
        val chatId = data.getQueryParameter("chatId")?.toLongOrNull() ?: return
        val token = data.getQueryParameter("token") ?: return
        GdCallCard(this).silenceForAnswer(chatId, token)
    }
}
