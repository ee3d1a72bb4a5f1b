package ru.nornenix.readnotifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the delete intent of a swiped chat card or summary.
 */
class GdNotificationGroupDismiss : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    GdNotificationGroup.dismissed(context, intent)
  }
}
