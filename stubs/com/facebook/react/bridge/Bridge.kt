// Stand-in for React Native's bridge types (its native runtime cannot load on a JVM): the React
// context that follows the current activity, and the native modules that JS calls by name.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import com.facebook.react.ReactHost
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.EventDispatcher
import java.util.concurrent.CompletableFuture

class ReactApplicationContext(context: Context, host: ReactHost) : ContextWrapper(context.applicationContext) {
  @Volatile var currentActivity: Activity? = null
  val eventDispatcher = EventDispatcher(host)

  /** Without a JS error handler an exception is fatal, as in a React Native release build. */
  fun handleException(e: Exception): Unit = throw e
}

interface NativeModule {
  val name: String

  /** A view this module registers, or null. */
  val viewManager: ViewManager<out View>?

  /** Runs once every module of the React context exists. */
  fun initialize()

  fun invoke(method: String, args: List<Any?>): CompletableFuture<Any?>
}
