/*
 * Hands the Expo runtime the classes of the app's native modules, which the runtime creates and
 * registers in this list's order.
 */
package expo.modules

import expo.modules.kotlin.ModulesProvider
import expo.modules.kotlin.modules.Module
import ru.nornenix.calls.GdCallsModule
import ru.nornenix.files.GdDownloadsModule
import ru.nornenix.menuwindow.GdMenuPopupModule
import ru.nornenix.readnotifications.GdReadNotificationsModule
import ru.nornenix.systembars.SystemBarsAppearanceModule
import ru.nornenix.voice.GdVoiceModule

/**
 * The app's Expo modules, as autolinking lists them.
 */
class ExpoModulesPackageList : ModulesProvider {
  /**
   * The tests expect the registered names to come out as GdCalls, GdDownloads,
   * GdReadNotifications, GdSystemBars, GdVoice, GdMenuPopup.
   */
  override fun getModulesList(): List<Class<out Module>> = listOf(
    GdCallsModule::class.java,
    GdDownloadsModule::class.java,
    GdReadNotificationsModule::class.java,
    SystemBarsAppearanceModule::class.java,
    GdVoiceModule::class.java,
    GdMenuPopupModule::class.java,
  )
}
