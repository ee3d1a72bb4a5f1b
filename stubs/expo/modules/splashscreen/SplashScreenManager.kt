// Stand-in for Expo's splash screen (React Native's and Expo's native runtime cannot load on a JVM):
// remembers the activity that shows the splash until JS hides it.
package expo.modules.splashscreen

import android.app.Activity
import java.lang.ref.WeakReference

object SplashScreenManager {
  private var activity = WeakReference<Activity>(null)

  val registeredActivity: Activity?
    get() = activity.get()

  fun registerOnActivity(activity: Activity) {
    this.activity = WeakReference(activity)
  }
}
