/*
 * Builds the React Native host lazily and sets up React Native and Expo when the process starts.
 * It sets the release level first, then loads React Native, then notifies Expo's lifecycle
 * listeners. Configuration changes are also passed on to those listeners.
 */
package ru.nornenix.messenger

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access from the package list that PackageList collects.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this)
          .packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // "stable" uppercased gives "STABLE"; an unknown name makes valueOf throw
    // IllegalArgumentException, which falls back to STABLE. The level is set before
    // loadReactNative runs.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Passes configuration changes on to Expo modules after the platform handles them.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
