package ru.nornenix.start

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.facebook.react.ReactApplication
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import ru.nornenix.messenger.MainActivity

/**
 * Starts the app on the Robolectric device, then answers JS calls read from standard input, one a
 * line: `Module.function [JSON array of arguments]`, `back`, `mount NAME N`, `unmount`.
 */
fun main() {
    val result = JUnitCore().run(Session::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Session {
    private val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost
    private var printedEvents = 0

    @Test
    fun run() {
        // The manifest opts in to back on OnBackInvokedCallback; Robolectric does not read that.
        ShadowApplication.setEnableOnBackInvokedCallback(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
        println("shown: component '${host.rootView?.moduleName}' in ${activity.javaClass.simpleName}")
        println("modules: ${host.modules.keys.joinToString()}")
        var mounted: View? = null
        generateSequence(::readLine).map(String::trim).filter(String::isNotEmpty).forEach { line ->
            val words = line.split(Regex("\\s+"), limit = 2)
            when {
                line == "back" -> host.currentReactContext?.currentActivity?.window?.decorView?.viewRootImpl
                    ?.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
                words[0] == "mount" -> {
                    val (name, count) = words[1].split(Regex("\\s+"))
                    val children = List(count.toInt()) { TextView(activity).apply { text = "child $it" } }
                    mounted = host.mount(name, children)
                    println("mounted: $name with $count children")
                }
                line == "unmount" -> mounted?.let(host::unmount).also { mounted = null; println("unmounted") }
                else -> call(words[0], words.getOrNull(1) ?: "[]")
            }
            idle()
            printEvents()
        }
        println("end of input")
    }

    private fun call(target: String, json: String) {
        val module = target.substringBefore('.')
        val function = target.substringAfter('.')
        val outcome = runCatching {
            val future = host.callFunction(module, function, jsValue(JSONArray(json)) as List<*>)
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
            while (!future.isDone && System.nanoTime() < deadline) idle().also { Thread.sleep(5) }
            future.get(1, TimeUnit.SECONDS)
        }
        outcome.onSuccess { println("$target -> ${JSONObject.wrap(it) ?: "null"}") }
        outcome.onFailure {
            val error = (it as? ExecutionException)?.cause ?: it
            println("$target rejected: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /** JSON as JS values reach native code: numbers as Double, arrays as lists. */
    private fun jsValue(value: Any?): Any? = when (value) {
        JSONObject.NULL, null -> null
        is JSONArray -> List(value.length()) { jsValue(value.get(it)) }
        is JSONObject -> value.keys().asSequence().associateWith { jsValue(value.get(it)) }
        is Number -> value.toDouble()
        else -> value
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun printEvents() {
        val events = synchronized(host.jsEvents) { host.jsEvents.drop(printedEvents) }
        events.forEach { (name, payload) -> println("event: $name ${payload?.let(JSONObject::wrap) ?: ""}".trimEnd()) }
        printedEvents += events.size
    }
}
