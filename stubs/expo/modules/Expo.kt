// Stand-in for Expo's host classes (React Native's and Expo's native runtime cannot load on a JVM):
// the delegate wrapper, the React host factory, the application lifecycle dispatcher and the React
// package that creates the app's Expo modules from its generated ExpoModulesPackageList.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.ModulesProvider

/**
 * Only forwards to the wrapped delegate, where Expo's wrapper also calls its packages' activity
 * lifecycle listeners.
 */
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override fun getLaunchOptions(): Bundle? = delegate.getLaunchOptions()
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
  override fun onResume() = delegate.onResume()
  override fun onDestroy() = delegate.onDestroy()
  override fun onNewIntent(intent: Intent): Boolean = delegate.onNewIntent(intent)
  override fun onBackPressed(): Boolean = delegate.onBackPressed()
}

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost = ReactHost(context, packageList)
}

object ApplicationLifecycleDispatcher {
  var application: Application? = null
    private set
  var configuration: Configuration? = null
    private set

  /**
   * Just stores the application, where Expo's dispatcher calls its packages' application lifecycle
   * listeners.
   */
  fun onApplicationCreate(application: Application) {
    this.application = application
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    configuration = newConfig
  }
}

class ExpoModulesPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    val provider = Class.forName("expo.modules.ExpoModulesPackageList").getDeclaredConstructor().newInstance() as ModulesProvider
    val appContext = AppContext(reactContext)
    return provider.getModulesList().map { ModuleHolder(it.getDeclaredConstructor().newInstance(), appContext) }
  }
}
