/*
 * Sets the icon appearance of the status and navigation bars on the current activity's window from
 * JS. It reports a short status string instead of throwing when it cannot act.
 */
package ru.nornenix.systembars

import android.os.Build
import android.view.Window
import android.view.WindowInsetsController
import androidx.annotation.RequiresApi
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * One-call wrapper around `WindowInsetsController.setSystemBarsAppearance` so
 * JS can flip status-bar and navigation-bar icon polarity (dark vs light style)
 * imperatively.
 */
class SystemBarsAppearanceModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("GdSystemBars")

    // The body runs on the main queue via runOnQueue below. With no current activity it returns a
    // marker string rather than failing.
    AsyncFunction("setLightSystemBars") { isLight: Boolean ->
      val activity = appContext.currentActivity ?: return@AsyncFunction "no-activity"
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        return@AsyncFunction applyAppearance(activity.window, isLight)
      }
      "skipped-below-api-30"
    }.runOnQueue(Queues.MAIN)
  }

  @RequiresApi(Build.VERSION_CODES.R)
  private fun applyAppearance(window: Window, isLight: Boolean): String {
    val controller = window.insetsController ?: return "no-controller"
    val mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
      WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
    // Passing mask as the second argument limits the change to these two flags: light sets both
    // bits, dark clears both.
    val value = if (isLight) mask else 0
    controller.setSystemBarsAppearance(value, mask)
    // Both bits set reads back as apr=0x18, neither as apr=0.
    return "apr=0x" + Integer.toHexString(controller.systemBarsAppearance and mask)
  }
}
