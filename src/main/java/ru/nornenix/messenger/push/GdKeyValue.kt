package ru.nornenix.messenger.push

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File

/**
 * Read-only access to the key/value store the JS side writes.
 */
object GdKeyValue {
    /**
     * Null when the database, the table or the key is missing.
     */
    fun read(context: Context, key: String): String? = runCatching {
        val db = File(context.filesDir, SQLITE_DIRECTORY).resolve(DATABASE)
        if (!db.isFile) return null
        SQLiteDatabase.openDatabase(db.path, null, SQLiteDatabase.OPEN_READONLY).use { database ->
            database.rawQuery("SELECT value FROM storage WHERE key = ? LIMIT 1", arrayOf(key)).use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }
    }.getOrNull()

    private const val SQLITE_DIRECTORY = "SQLite"
    private const val DATABASE = "ExpoSQLiteStorage"
}
