/*
 * Checks how call avatars are picked from cached image files under <profile>/avatars in the cache
 * directory, and how initials are built from a name.
 */
package ru.nornenix.messenger.push

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import ru.nornenix.messenger.push.GdNotificationAvatar.Companion.SOURCE_AMBIGUOUS as AMBIGUOUS
import ru.nornenix.messenger.push.GdNotificationAvatar.Companion.SOURCE_FILE as FILE
import ru.nornenix.messenger.push.GdNotificationAvatar.Companion.SOURCE_INITIALS as INITIALS

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GdNotificationAvatarTest {
    private val app = RuntimeEnvironment.getApplication()
    private val a = GdNotificationAvatar(app)

    /**
     * Writes a 2x2 PNG of one color, or three bytes that are not an image when color is null, then
     * sets the file's modification time.
     */
    private fun put(profile: String, name: String, color: Int?, time: Long = 1000) =
        File(app.cacheDir, "$profile/avatars/$name").run {
            parentFile!!.mkdirs()
            outputStream().use { out ->
                color?.let { Bitmap.createBitmap(IntArray(4) { color }, 2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out) }
                    ?: out.write(byteArrayOf(1, 2, 3))
            }
            setLastModified(time)
        }

    @Test
    fun callAvatarSources() {
        put("p1", "user-5-v1", Color.RED)
        put("p1", "user-5-v2", Color.BLUE, 2000)
        put("p1", "user-55-v1", Color.GREEN, 3000)
        put("p1", "chat-9-d1", null)
        put("p2", "user-5-v1", Color.RED)
        put("p2", "chat-7-d1", Color.GREEN)
        // Trace: a one-to-one call uses the initiator's user-5 files in p1 and takes v2 as the
        // newest; user-55 does not match. Without a profile, user-5 exists in both p1 and p2, so
        // the result is ambiguous. Pixel 4,4 lies outside the 2x2 source, so the bitmap comes back
        // scaled up.
        val one = a.forCall(false, 5, 9, "x", "p1", 8)
        assertEquals(FILE to Color.BLUE, one.source to one.bitmap!!.getPixel(4, 4))
        assertEquals(AMBIGUOUS, a.forCall(false, 5, 7, "x", null, 8).source)
        // A group call uses the chat's file. Chat 7, present only in p2, is found without a
        // profile. Chat 9 in p1 is not an image, so initials are used.
        val group = a.forCall(true, 5, 7, "x", null, 8)
        assertEquals(FILE to Color.GREEN, group.source to group.bitmap!!.getPixel(4, 4))
        assertEquals(INITIALS, a.forCall(true, 5, 9, "x", "p1", 8).source)
        // Initials take the uppercased first letters of the first two words, with a hyphen
        // splitting words. A leading surrogate-pair character stays whole.
        assertEquals("AM", a.initialsOf(" anna-maria  smith"))
        assertEquals("\uD83D\uDE00S", a.initialsOf("\uD83D\uDE00 smile"))
    }
}
