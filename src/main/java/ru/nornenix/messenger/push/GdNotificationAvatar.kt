package ru.nornenix.messenger.push

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import java.io.File
import java.util.Locale

/**
 * The large-icon avatar of a push notification: a cached avatar file clipped to a circle, or an
 * initials placeholder when no cached file fits. The chosen source is reported back with the bitmap.
 */
class GdNotificationAvatar(private val context: Context) {

    /** [bitmap] may be null (only when bitmap drawing itself failed). [source] — see the `SOURCE_*`. */
    data class Result(val bitmap: Bitmap?, val source: String)

    /**
     * Resolves a user's avatar file cached as `<cacheDir>/<profile>/avatars/user-<id>-v*`;
     * [profileId] limits the search to that profile.
     */
    fun of(userId: Long?, author: String, profileId: String? = null, side: Int? = null): Result =
        pick(userId?.let { "$AVATAR_FILE_PREFIX$it-v" }, author, profileId, side ?: iconSize())

    /** Resolves a group-chat avatar file cached as `<cacheDir>/<profile>/avatars/chat-<chatAvatarId>-d*`. */
    fun ofChat(chatAvatarId: Long?, name: String, profileId: String? = null, side: Int? = null): Result =
        pick(chatAvatarId?.let { "$CHAT_AVATAR_FILE_PREFIX$it-d" }, name, profileId, side ?: iconSize())

    /** Group calls use the chat avatar, one-to-one calls the initiator's. */
    fun forCall(
        group: Boolean,
        initiatorContactId: Long?,
        chatAvatarId: Long?,
        name: String,
        profileId: String?,
        side: Int? = null,
    ): Result =
        if (group) ofChat(chatAvatarId, name, profileId, side)
        else of(initiatorContactId, name, profileId, side)

    private fun pick(prefix: String?, name: String, profileId: String?, size: Int): Result = if (prefix != null) {
        val hits = cachedAvatars(prefix, profileId)
        // Each profile contributes at most one file, so the count is the number of profiles
        // holding this avatar.
        when (hits.size) {
            // A file that fails to decode falls back to initials.
            1 -> decodeCircular(hits[0], size)
                ?.let { Result(it, SOURCE_FILE) }
                ?: Result(placeholder(name, size), SOURCE_INITIALS)
            0 -> Result(placeholder(name, size), SOURCE_INITIALS)
            // Several profiles cache the avatar → unknowable which user receives the push → no file.
            else -> Result(placeholder(name, size), SOURCE_AMBIGUOUS)
        }
    } else {
        Result(placeholder(name, size), SOURCE_INITIALS)
    }

    /** First letters of up to two words of [name], upper-cased. */
    fun initialsOf(name: String): String =
        INITIALS_SEPARATORS.split(name)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .take(2)
            // A letter outside the BMP, such as an emoji, takes two chars.
            .joinToString("") { it.substring(0, it.offsetByCodePoints(0, 1)) }
            .uppercase(Locale.ROOT)

    /** A filled circle with the initials of [name]; null when drawing fails. */
    private fun placeholder(name: String, size: Int): Bitmap? = runCatching {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val side = size.toFloat()
        val center = side / 2f
        canvas.drawCircle(center, center, center, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = PLACEHOLDER_BACKGROUND
        })
        val initials = initialsOf(name)
        if (initials.isNotEmpty()) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = side / 2.6f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textAlign = Paint.Align.CENTER
            }
            val metrics = paint.fontMetrics
            // Ascent is negative and descent positive, so this baseline puts the glyphs' vertical
            // middle at the centre.
            canvas.drawText(initials, center, center - (metrics.ascent + metrics.descent) / 2f, paint)
        }
        bitmap
    }.getOrNull()

    /**
     * The newest file starting with [prefix] in each profile's avatar directory (only [profileId]'s
     * when given); an empty list when the cache can't be read.
     */
    private fun cachedAvatars(prefix: String, profileId: String?): List<File> {
        val cacheDir = context.cacheDir ?: return emptyList()

        // Several versions of one avatar may be cached; the most recently modified one wins.
        fun newestIn(account: File): File? =
            (File(account, AVATAR_DIRECTORY).listFiles() ?: emptyArray())
                .filter { it.isFile && it.name.startsWith(prefix) }
                .maxByOrNull { it.lastModified() }

        return runCatching {
            if (profileId != null) {
                val profileDir = File(cacheDir, profileId)
                if (profileDir.isDirectory) listOfNotNull(newestIn(profileDir)) else emptyList()
            } else {
                (cacheDir.listFiles() ?: emptyArray())
                    .filter { it.isDirectory }
                    .mapNotNull { newestIn(it) }
            }
        }.getOrDefault(emptyList())
    }

    /** Downscales to the target square, clips to a circle. */
    private fun decodeCircular(file: File, side: Int): Bitmap? {
        return runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            // A bounds-only decode returns no bitmap; non-positive dimensions mean the file can't
            // be decoded. This returns null from decodeCircular itself, not only from the lambda.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            val source = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply {
                // Sampling by the shorter side keeps it at least [side] long, so the crop below is
                // scaled down rather than up whenever the file is large enough.
                inSampleSize = sampleSize(minOf(bounds.outWidth, bounds.outHeight), side)
            }) ?: return null
            val crop = minOf(source.width, source.height)
            val circle = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
            val scale = side.toFloat() / crop
            val matrix = Matrix().apply {
                setScale(scale, scale)
                // Scale maps the shorter side onto the target square and the translate centres the
                // image, so the longer side overflows equally on both ends and is cut off by the
                // circle. For a 300×200 source and side 100: scale 0.5, drawn 150×100, shifted x
                // by −25.
                postTranslate((side - source.width * scale) / 2f, (side - source.height * scale) / 2f)
            }
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
                    setLocalMatrix(matrix)
                }
            }
            Canvas(circle).drawCircle(side / 2f, side / 2f, side / 2f, paint)
            // The shader has already drawn into [circle], so the source is no longer needed.
            source.recycle()
            circle
        }.getOrNull()
    }

    /** Largest power of two that keeps the decoded side at least [target]. */
    private fun sampleSize(side: Int, target: Int): Int {
        var size = 1
        // For a 1000-pixel side and a target of 128: 1000/2 and 1000/4 stay at or above 128,
        // 1000/8 is 125, so the size is 4 (about 250 pixels decoded).
        while (side / (size * 2) >= target) size *= 2
        return size
    }

    /** The platform large-icon side, or [FALLBACK_ICON_SIZE] when it is unavailable. */
    private fun iconSize(): Int = runCatching {
        // The larger dimension is used so the square icon covers both.
        maxOf(
            context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
            context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height),
        )
    }.getOrNull()?.takeIf { it > 0 } ?: FALLBACK_ICON_SIZE

    companion object {
        private const val AVATAR_DIRECTORY = "avatars"
        private const val AVATAR_FILE_PREFIX = "user-"
        private const val CHAT_AVATAR_FILE_PREFIX = "chat-"

        /** Large-icon side when the platform dimension is unavailable. */
        private const val FALLBACK_ICON_SIZE = 128
        /**
         * The literal exceeds Int, so it is written as a Long and converted to the ARGB colour.
         */
        private const val PLACEHOLDER_BACKGROUND = 0xFF1DB577.toInt()

        /** Several profiles on the device cache this id's avatar; initials drawn instead. */
        const val SOURCE_AMBIGUOUS = "initials.ambiguous"

        /** The bitmap comes from a cached avatar file. */
        const val SOURCE_FILE = "file"

        /** No usable avatar file; initials drawn instead. */
        const val SOURCE_INITIALS = "initials"

        /**
         * "anna-maria smith" splits into three words, of which two give "AM".
         */
        private val INITIALS_SEPARATORS = Regex("[\\s/\\-_.]+")
    }
}
