/*
 * Checks how GdProfiles picks a stored profile for a push's app URL and user id. resolve ignores
 * scheme, case and trailing slashes and accepts a missing id, while resolveForReply also needs the
 * id to match.
 */
package ru.nornenix.messenger.push

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.nornenix.storeValue

@RunWith(RobolectricTestRunner::class)
class GdProfilesTest {
    private val p = GdProfiles(RuntimeEnvironment.getApplication())
    private fun row(id: String, url: String, ext: Int, on: Boolean = true) =
        """{"id":"$id","appUrl":"$url","externalId":$ext,"enabled":$on}"""

    @Test
    fun resolveAndResolveForReply() {
        val a = row("a", "https://Chat.Example.org/gd//", 5)
        storeValue("push.profiles", "[$a,${row("b", "two.org", 1)},${row("c", "http://two.org/", 2, false)}," +
            "${row("d", "two.org", 0)},${row("e", "dup.org", 3)},${row("f", "dup.org", 3)}]")
        // Only profile a has this URL, so it is chosen even for user id 9.
        assertEquals("a", p.resolve("chat.example.org/GD", 9)?.id)
        assertEquals("a", p.resolve("chat.example.org/gd/", null)?.id)
        assertEquals("c", p.resolve("two.org", 2)?.id)
        // Without an id, rows b, c and d for two.org leave no single match.
        assertEquals(null, p.resolve("two.org", null))
        assertEquals(null, p.resolve("dup.org", 3))
        assertEquals("a", p.resolveForReply("http://chat.example.org/gd", 5)?.id)
        assertEquals(null, p.resolveForReply("chat.example.org/gd", 9))
        // Row c, which resolve returns, is disabled.
        assertEquals(null, p.resolveForReply("two.org", 2))
        assertEquals(null, p.resolveForReply("two.org", 0))
        assertEquals(null, p.resolveForReply("dup.org", 3))
        // Unreadable JSON resolves nothing.
        storeValue("push.profiles", "[$a")
        assertEquals(null, p.resolve("chat.example.org/gd", 5))
    }
}
