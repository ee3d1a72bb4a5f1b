package ru.nornenix

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.KeyEvent
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication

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

/** Starts an activity with the window focus that key events need and the back opt-in of the manifest. */
fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T {
    // Robolectric does not read android:enableOnBackInvokedCallback from the manifest.
    ShadowApplication.setEnableOnBackInvokedCallback(true)
    return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get()
}

/** System back as SDK 33+ delivers it to an app that opts in. */
fun pressBack(activity: Activity) {
    activity.window.decorView.viewRootImpl.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    shadowOf(Looper.getMainLooper()).idle()
}

/** Writes a value into the key/value store the JS side keeps. */
fun storeValue(key: String, value: String) {
    val dir = File(RuntimeEnvironment.getApplication().filesDir, "SQLite").apply { mkdirs() }
    SQLiteDatabase.openOrCreateDatabase(File(dir, "ExpoSQLiteStorage"), null).use {
        it.execSQL("CREATE TABLE IF NOT EXISTS storage (key TEXT PRIMARY KEY, value TEXT)")
        it.execSQL("INSERT OR REPLACE INTO storage (key, value) VALUES (?, ?)", arrayOf(key, value))
    }
}

/** Adds chats (id to payload and user id) and users (id to payload) to a profile's database. */
fun profileDb(profileId: String, chats: Map<Long, Pair<String, Long?>> = emptyMap(), users: Map<Long, String> = emptyMap()) {
    val dir = File(RuntimeEnvironment.getApplication().filesDir, "SQLite").apply { mkdirs() }
    SQLiteDatabase.openOrCreateDatabase(File(dir, "gd-messenger-$profileId.db"), null).use { db ->
        db.execSQL("CREATE TABLE IF NOT EXISTS chats (id INTEGER PRIMARY KEY, payload_json TEXT, user_id INTEGER)")
        db.execSQL("CREATE TABLE IF NOT EXISTS users (id INTEGER PRIMARY KEY, payload_json TEXT)")
        chats.forEach { (id, chat) -> db.execSQL("INSERT OR REPLACE INTO chats VALUES (?, ?, ?)", arrayOf(id, chat.first, chat.second)) }
        users.forEach { (id, user) -> db.execSQL("INSERT OR REPLACE INTO users VALUES (?, ?)", arrayOf(id, user)) }
    }
}
