/*
 * Runs a Robolectric session as a command-line driver. main hands Session to JUnit, and its run()
 * starts MainActivity and then handles each input line. After every line it idles the main looper
 * and prints the JS events emitted since the last line. JS calls print their result or rejection;
 * other command errors fail the test.
 */
package ru.nornenix.start

import android.os.Looper
import android.view.View
import android.widget.TextView
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.nornenix.host
import ru.nornenix.js
import ru.nornenix.messenger.MainActivity
import ru.nornenix.pressBack
import ru.nornenix.start

/**
 * Starts the app on the Robolectric device, then answers JS calls read from standard input, one a
 * line: `Module.function [JSON array of arguments]`, `back`, `mount NAME N`, `unmount`.
 */
fun main() {
    // Going through JUnit lets RobolectricTestRunner set up the device; any failure's trace goes
    // to stderr and the exit code is 1.
    val result = JUnitCore().run(Session::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Session {
    /**
     * Count of host.jsEvents already printed, so each event is printed once.
     */
    private var printedEvents = 0

    @Test
    fun run() {
        val activity = start(MainActivity::class.java)
        println("shown: component '${host.rootView?.moduleName}' in ${activity.javaClass.simpleName}")
        println("modules: ${host.modules.keys.joinToString()}")
        var mounted: View? = null
        generateSequence(::readLine).map(String::trim).filter(String::isNotEmpty).forEach { line ->
            val words = line.split(Regex("\\s+"), limit = 2)
            when {
                line == "back" -> host.currentReactContext?.currentActivity?.let(::pressBack)
                words[0] == "mount" -> {
                    // A mount line without both a name and a count throws here and ends the
                    // session as a failed test.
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
        // Split at the first dot: A.b.c gives module A and function b.c; with no dot both are the
        // whole target.
        val function = target.substringAfter('.')
        // Arguments that are not a JSON array fail inside runCatching and print as a rejection.
        val outcome = runCatching { js(module, function, *(jsValue(JSONArray(json)) as List<*>).toTypedArray()) }
        outcome.onSuccess { println("$target -> ${JSONObject.wrap(it) ?: "null"}") }
        outcome.onFailure { println("$target rejected: ${it.message ?: it.javaClass.simpleName}") }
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
        // Copied under the list's lock, since other threads can add events while it is read.
        val events = synchronized(host.jsEvents) { host.jsEvents.drop(printedEvents) }
        events.forEach { (name, payload) -> println("event: $name ${payload?.let(JSONObject::wrap) ?: ""}".trimEnd()) }
        printedEvents += events.size
    }
}
