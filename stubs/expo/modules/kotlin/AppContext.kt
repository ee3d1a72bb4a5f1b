// Stand-in for Expo's module runtime (React Native's and Expo's native runtime cannot load on a JVM):
// the context each module sees, and the holder that runs a module's definition for JS calls.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.CompletableFuture

class AppContext(private val reactApplicationContext: ReactApplicationContext) {
  val reactContext: Context?
    get() = reactApplicationContext

  val currentActivity: Activity?
    get() = reactApplicationContext.currentActivity

  internal val eventDispatcher
    get() = reactApplicationContext.eventDispatcher
}

interface ModulesProvider {
  fun getModulesList(): List<Class<out Module>>
}

class ModuleHolder(module: Module, appContext: AppContext) : NativeModule {
  private val definition: ModuleDefinitionData = module.also { it.appContext = appContext }.definition()

  override val name: String
    get() = definition.name

  override val viewManager
    get() = definition.view

  override fun initialize() = definition.onCreate.forEach { it() }

  override fun invoke(method: String, args: List<Any?>): CompletableFuture<Any?> {
    val function = definition.functions[method]
      ?: return CompletableFuture.failedFuture(IllegalArgumentException("Cannot find function '$method' in module '$name'"))
    val result = CompletableFuture<Any?>()
    val call = Runnable {
      try {
        result.complete(function.body(args).takeUnless { it == Unit })
      } catch (error: Throwable) {
        result.completeExceptionally(error)
      }
    }
    when {
      // In this stub each async call off the main queue starts its own thread, where Expo runs
      // async functions on its modules queue.
      !function.async -> call.run()
      function.queue == Queues.MAIN -> Handler(Looper.getMainLooper()).post(call)
      else -> Thread(call, "expo-async-$name.$method").start()
    }
    return result
  }
}
