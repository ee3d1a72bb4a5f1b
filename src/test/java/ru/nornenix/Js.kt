package ru.nornenix

import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's React host, as the JS side reaches it. */
val host: ReactHost
    get() = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost

/** Calls a module function as JS does and waits for it, running the main looper meanwhile. */
fun js(module: String, function: String, vararg args: Any?): Any? {
    val future = host.callFunction(module, function, args.toList())
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
    while (!future.isDone && System.nanoTime() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return try {
        future.get(1, TimeUnit.SECONDS)
    } catch (e: ExecutionException) {
        throw e.cause!!
    }
}
