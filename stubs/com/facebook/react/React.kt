// Stand-in for React Native's host classes (its native runtime cannot load on a JVM): the React host
// creates the React context and the packages' native modules, follows the current activity, shows a
// root view per surface and answers JS calls by module and function name.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.uimanager.ThemedReactContext
import java.util.concurrent.CompletableFuture

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

object ReactNativeApplicationEntryPoint {
  fun loadReactNative(context: Context) {
    DefaultNewArchitectureEntryPoint.load()
  }
}

/** The root view of one surface: the component it shows and the launch options JS reads. */
class ReactRootView(context: Context, val moduleName: String, val appProperties: Bundle?) : FrameLayout(context)

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactApplicationContext? = null
    private set
  var rootView: ReactRootView? = null
    private set
  val modules = linkedMapOf<String, NativeModule>()

  /** What the native side sent to JS, in order: event name and payload. */
  val jsEvents: MutableList<Pair<String, Any?>> = java.util.Collections.synchronizedList(mutableListOf())

  private fun start(): ReactApplicationContext = currentReactContext ?: ReactApplicationContext(context, this).also { reactContext ->
    currentReactContext = reactContext
    packages.flatMap { it.createNativeModules(reactContext) }.forEach { modules[it.name] = it }
    modules.values.forEach(NativeModule::initialize)
  }

  fun startSurface(activity: Activity, moduleName: String, launchOptions: Bundle?): View {
    start().currentActivity = activity
    return ReactRootView(activity, moduleName, launchOptions).also { rootView = it }
  }

  fun onHostResume(activity: Activity) {
    start().currentActivity = activity
  }

  fun onHostDestroy(activity: Activity) {
    val reactContext = currentReactContext ?: return
    if (reactContext.currentActivity === activity) reactContext.currentActivity = null
    if (rootView?.context === activity) rootView = null
  }

  fun onNewIntent(intent: Intent): Boolean {
    intent.dataString?.let { emit("url", it) }
    return false
  }

  /** JS has no back handler, so it hands back to the activity's default, as React Native does. */
  fun onBackPressed(): Boolean {
    val activity = currentReactContext?.currentActivity as? ReactActivity ?: return false
    emit("hardwareBackPress", null)
    activity.invokeDefaultOnBackPressed()
    return true
  }

  fun emit(name: String, payload: Any?) {
    jsEvents.add(name to payload)
  }

  /** A JS call: numbers as Double, arrays as lists; the future fails with the rejection. */
  fun callFunction(module: String, function: String, args: List<Any?>): CompletableFuture<Any?> =
    modules[module]?.invoke(function, args)
      ?: CompletableFuture.failedFuture(IllegalArgumentException("Cannot find native module '$module'"))

  /** Renders the view registered under [name] with [children] into the root view. */
  fun mount(name: String, children: List<View>): View {
    val reactContext = checkNotNull(currentReactContext)
    val root = checkNotNull(rootView)
    val manager = checkNotNull(modules[name]?.viewManager) { "No view registered as '$name'" }
    val view = manager.createView(ThemedReactContext(reactContext, root.context))
    view.id = View.generateViewId() // its React tag, the target of its events
    children.forEachIndexed { index, child -> manager.addView(view, child, index) }
    root.addView(view)
    return view
  }

  fun unmount(view: View) {
    (view.parent as? ViewGroup)?.removeView(view)
  }
}

open class ReactActivityDelegate(private val activity: ReactActivity?, private val mainComponentName: String?) {
  private val host: ReactHost
    get() = (checkNotNull(activity).application as ReactApplication).reactHost

  open fun getLaunchOptions(): Bundle? = null

  open fun onCreate(savedInstanceState: Bundle?) {
    val activity = checkNotNull(activity)
    activity.setContentView(host.startSurface(activity, checkNotNull(mainComponentName), getLaunchOptions()))
  }

  open fun onResume() = host.onHostResume(checkNotNull(activity))

  open fun onDestroy() = host.onHostDestroy(checkNotNull(activity))

  open fun onNewIntent(intent: Intent): Boolean = host.onNewIntent(intent)

  open fun onBackPressed(): Boolean = host.onBackPressed()
}
