/*
 * Hosts the React Native app's main component through an Expo-wrapped delegate. On API 33 through
 * 35 it adds gdBackBridge, a back callback that calls onBackPressed. It also turns off that
 * callback while the default back action runs. Below API 31 the default action moves the task to
 * the background.
 */
package ru.nornenix.messenger

import android.os.Build
import android.os.Bundle

import androidx.activity.OnBackPressedCallback

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  /**
   * Disables itself while calling onBackPressed so the dispatcher cannot call it again; finally
   * re-enables it even if onBackPressed throws.
   */
  private val gdBackBridge = object : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
      this.isEnabled = false
      try {
        onBackPressed()
      } finally {
        this.isEnabled = true
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    SplashScreenManager.registerOnActivity(this)
    // Passing null means no saved instance state is restored.
    super.onCreate(null)
    // until 36 excludes 36, so this covers API 33, 34 and 35 only.
    if (Build.VERSION.SDK_INT in Build.VERSION_CODES.TIRAMISU until 36) {
      onBackPressedDispatcher.addCallback(this, gdBackBridge)
    }
  }
  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})

  override fun invokeDefaultOnBackPressed() {
    // Keeps the default back path from re-entering gdBackBridge.
    this.gdBackBridge.isEnabled = false
    try {
      gdInvokeDefaultOnBackPressed()
    } finally {
      this.gdBackBridge.isEnabled = true
    }
  }

  private fun gdInvokeDefaultOnBackPressed() {
    // On API 30 and below, the task is sent to the background instead of finishing; the default
    // runs only if moveTaskToBack returns false.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
