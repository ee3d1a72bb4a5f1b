// Stand-in for Expo's module DSL (React Native's and Expo's native runtime cannot load on a JVM):
// a module describes its name, functions, creation hook and view; the host runs that description.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KClass

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class FunctionDefinition(val async: Boolean, val body: (List<Any?>) -> Any?) {
  var queue = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, FunctionDefinition>,
  val onCreate: List<() -> Unit>,
  val view: ViewDefinition<*>?,
)

/** A JS argument as the declared parameter type; a missing one arrives as null. */
inline fun <reified P> List<Any?>.arg(index: Int): P = getOrNull(index) as P

class ModuleDefinitionBuilder(private val module: Module) {
  private var name = module.javaClass.simpleName
  private val functions = linkedMapOf<String, FunctionDefinition>()
  private val onCreate = mutableListOf<() -> Unit>()
  private var view: ViewDefinition<*>? = null

  fun Name(name: String) {
    this.name = name
  }

  fun define(name: String, async: Boolean, body: (List<Any?>) -> Any?) =
    FunctionDefinition(async, body).also { functions[name] = it }

  // Not generic, so that a lambda without parameters picks these over the ones with a parameter.
  inline fun Function(name: String, crossinline body: () -> Any?) = define(name, false) { body() }

  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) = define(name, true) { body() }

  /**
   * Each argument is only cast to its parameter type by arg, and a missing one becomes null; Expo
   * instead converts JS values through its type converters and rejects a call whose argument count
   * or types do not match the declared parameters.
   */
  inline fun <R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    define(name, false) { body(it.arg(0)) }

  inline fun <R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
    define(name, false) { body(it.arg(0), it.arg(1)) }

  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    define(name, true) { body(it.arg(0)) }

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    define(name, true) { body(it.arg(0), it.arg(1)) }

  inline fun <R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = define(name, true) { body(it.arg(0), it.arg(1), it.arg(2), it.arg(3)) }

  fun OnModuleCreate(body: () -> Unit) {
    onCreate += body
  }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinition<T>.() -> Unit) {
    view = ViewDefinition(viewClass, module.appContext).apply(body)
  }

  fun build() = ModuleDefinitionData(name, functions, onCreate, view)
}

fun Module.ModuleDefinition(body: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder(this).apply(body).build()

class ViewDefinition<T : View>(private val viewClass: KClass<T>, private val appContext: AppContext) : ViewManager<T> {
  val events = mutableListOf<String>()
  private var group: GroupViewDefinition<*>? = null

  fun Events(vararg names: String) {
    events += names
  }

  fun <P : ViewGroup> GroupView(body: GroupViewDefinition<P>.() -> Unit) {
    group = GroupViewDefinition<P>().apply(body)
  }

  override fun createView(context: ThemedReactContext): T =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  override fun addView(parent: View, child: View, index: Int) {
    val group = checkNotNull(group) { "${viewClass.simpleName} takes no children" } as GroupViewDefinition<ViewGroup>
    group.addChildView(parent as ViewGroup, child, index)
  }
}

class GroupViewDefinition<P : ViewGroup> {
  var addChildView: (P, View, Int) -> Unit = { parent, child, index -> parent.addView(child, index) }
    private set
  var getChildCount: (P) -> Int = { it.childCount }
    private set
  var getChildViewAt: (P, Int) -> View? = { parent, index -> parent.getChildAt(index) }
    private set
  var removeChildView: (P, View) -> Unit = { parent, child -> parent.removeView(child) }
    private set
  var removeChildViewAt: (P, Int) -> Unit = { parent, index -> parent.removeViewAt(index) }
    private set

  fun AddChildView(body: (parent: P, child: View, index: Int) -> Unit) {
    addChildView = body
  }

  fun GetChildCount(body: (parent: P) -> Int) {
    getChildCount = body
  }

  fun GetChildViewAt(body: (parent: P, index: Int) -> View?) {
    getChildViewAt = body
  }

  fun RemoveChildView(body: (parent: P, child: View) -> Unit) {
    removeChildView = body
  }

  fun RemoveChildViewAt(body: (parent: P, index: Int) -> Unit) {
    removeChildViewAt = body
  }
}
