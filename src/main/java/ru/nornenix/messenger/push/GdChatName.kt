package ru.nornenix.messenger.push

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import org.json.JSONObject

/**
 * Имя чата/собеседника (или пустая строка) из локальной SQLite-базы профиля приложения,
 * а также признак группового чата и id аватара чата.
 *
 * Только чтение: база открывается в режиме read-only по id чата/профиля.
 */
class GdChatName(private val context: Context) {

    data class Result(
        val name: String,
        val source: String,
        val group: Boolean? = null,
        val chatAvatarId: Long? = null
    ) {
        /**
         * Групповой ли звонок: флаг `isGroupCall` в payload звонка либо групповой чат
         * в локальной базе.
         */
        fun isGroupCall(call: JSONObject) = call.optBoolean("isGroupCall", false) || group == true
    }

    private data class Row(val name: String, val group: Boolean, val chatAvatarId: Long?)

    /**
     * Имя пользователя самого профиля по его `userId`.
     * Нет имени/профиля/базы или ошибка чтения — пустая строка.
     */
    fun ownUserName(profile: GdProfiles.Profile, locale: String): String {
        // Any exception while opening or parsing falls back to an empty string.
        return runCatching {
            val userId = profile.userId ?: return ""
            val db = File(context.filesDir, SQLITE_DIRECTORY).resolve(PROFILE_DB_PREFIX + profile.id + DB_SUFFIX)
            if (!db.isFile) return ""
            SQLiteDatabase.openDatabase(db.path, null, SQLiteDatabase.OPEN_READONLY).use { users ->
                users.rawQuery("SELECT payload_json FROM users WHERE id = ? LIMIT 1", arrayOf(userId.toString())).use {
                    if (it.moveToFirst()) userName(JSONObject(it.getString(0)), locale) else ""
                }
            }
        }.getOrDefault("")
    }

    /**
     * Ищет чат в базе указанного профиля; если её нет — во всех базах профилей,
     * и принимает результат, только если чат найден ровно в одной.
     */
    fun of(chatId: Long, locale: String, profileId: String?): Result {
        if (profileId != null) {
            val profileDb =
                File(context.filesDir, SQLITE_DIRECTORY).resolve(PROFILE_DB_PREFIX + profileId + DB_SUFFIX)
            if (profileDb.isFile) {
                // When the profile's own database exists, a miss there is final and other profile
                // databases are not searched.
                val row = rowIn(profileDb, chatId, locale) ?: return Result("", "not found")
                return resultOf(row)
            }
        }

        val databases = profileDatabases()
        if (databases.isEmpty()) return Result("", "no databases")
        val rows = databases.mapNotNull { rowIn(it, chatId, locale) }
        // Only a single match is trusted, because the same chat id can exist in several profiles.
        // With two or more matches the name stays empty ("ambiguous").
        return when (rows.size) {
            1 -> resultOf(rows.first())
            0 -> Result("", "not found")
            else -> Result("", "ambiguous")
        }
    }

    /**
     * With an empty name the group flag and avatar id are still returned.
     */
    private fun resultOf(row: Row): Result =
        if (row.name.isNotEmpty()) Result(row.name, "db", row.group, row.chatAvatarId) else Result("", "not found", row.group, row.chatAvatarId)

    /**
     * A missing directory makes listFiles return null, which yields an empty list and the result
     * "no databases".
     */
    private fun profileDatabases(): List<File> = runCatching {
        File(context.filesDir, SQLITE_DIRECTORY)
            .listFiles()
            ?.filter { it.isFile && it.name.startsWith(PROFILE_DB_PREFIX) && it.name.endsWith(DB_SUFFIX) }
    }.getOrNull().orEmpty()

    /**
     * Any failure, such as a database that cannot be opened or malformed JSON, gives null, so that
     * database counts as "no match" and does not abort the scan.
     */
    private fun rowIn(db: File, chatId: Long, locale: String): Row? = runCatching {
        SQLiteDatabase.openDatabase(db.path, null, SQLiteDatabase.OPEN_READONLY).use { database ->
            val (payload, userId) = database
                .rawQuery("SELECT payload_json, user_id FROM chats WHERE id = ? LIMIT 1", arrayOf(chatId.toString()))
                .use { if (!it.moveToFirst()) null else it.getString(0) to if (it.isNull(1)) null else it.getLong(1) }
                ?: return@use null
            // Без user_id чат групповой: имя и аватар берутся из самого чата
            if (userId == null) {
                val chat = JSONObject(payload)
                // An avatar of 0, a negative value or a missing avatar becomes null.
                val avatar = chat.optLong("avatar", 0).takeIf { it > 0 }
                val name = text(chat, "name").orEmpty()
                Row(name, true, avatar)
            } else {
                val name = database
                    .rawQuery("SELECT payload_json FROM users WHERE id = ? LIMIT 1", arrayOf(userId.toString()))
                    .use { if (it.moveToFirst()) userName(JSONObject(it.getString(0)), locale) else "" }
                Row(name, false, null)
            }
        }
    }.getOrNull()

    /**
     * Locale-specific names take priority over the plain fields. For example, firstName "Anna" and
     * surName "Ivanova" give "Anna Ivanova". With neither present, the fallback order is
     * localeNames, name, ident, then "".
     */
    private fun userName(user: JSONObject, locale: String): String {
        val surName = pick(user, "localeSurNames", locale) ?: text(user, "surName")
        val firstName = pick(user, "localeFirstNames", locale) ?: text(user, "firstName")
        return when {
            firstName != null && surName != null -> "$firstName $surName"
            firstName != null -> firstName
            surName != null -> surName
            else -> pick(user, "localeNames", locale) ?: text(user, "name") ?: text(user, "ident") ?: ""
        }
    }

    /**
     * A missing locale key, a JSON null or a blank value gives null, so the caller falls back to
     * the plain field.
     */
    private fun pick(user: JSONObject, field: String, locale: String): String? =
        user.optJSONObject(field)?.takeUnless { it.isNull(locale) }?.optString(locale, "")?.trim()?.takeIf { it.isNotEmpty() }

    /** optString would turn a JSON null into the text "null". */
    private fun text(user: JSONObject, field: String): String? =
        if (user.isNull(field)) null else user.optString(field, "").trim().takeIf { it.isNotEmpty() }

    private companion object {
        const val SQLITE_DIRECTORY = "SQLite"
        const val PROFILE_DB_PREFIX = "gd-messenger-"
        const val DB_SUFFIX = ".db"
    }
}
