/*
 * Checks chat and user name lookup across the per-profile SQLite databases that profileDb seeds.
 */
package ru.nornenix.messenger.push

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.nornenix.messenger.push.GdChatName.Result
import ru.nornenix.profileDb

@RunWith(RobolectricTestRunner::class)
class GdChatNameTest {
    private val c = GdChatName(RuntimeEnvironment.getApplication())

    @Test
    fun chatLookupAcrossProfileDatabases() {
        profileDb("p1", mapOf(8L to ("{}" to 1L), 9L to ("""{"name":" Team ","avatar":42}""" to null), 10L to ("""{"name":"G","avatar":0}""" to null), 11L to ("""{"name":null}""" to null)))
        profileDb("p2", mapOf(7L to ("{}" to 1L), 8L to ("{}" to 1L)), mapOf(1L to """{"name":"Lee"}"""))
        // Trace: naming p1 confines the search to p1, where chat 7 is missing. The unknown p3, or
        // no profile at all, searches everywhere and finds chat 7 only in p2, named after user 1.
        // Chat 8 sits in both databases, so no name is chosen.
        assertEquals(Result("", "not found"), c.of(7, "en", "p1"))
        assertEquals(Result("Lee", "db", false), c.of(7, "en", "p3"))
        assertEquals(Result("Lee", "db", false), c.of(7, "en", null))
        assertEquals(Result("", "ambiguous"), c.of(8, "en", null))
        // A chat with no user id comes back with the third field true. Its name is trimmed, avatar
        // 42 is kept, avatar 0 reads as none, and a null name still counts as not found.
        assertEquals(Result("Team", "db", true, 42), c.of(9, "en", null))
        assertEquals(Result("G", "db", true, null), c.of(10, "en", "p1"))
        assertEquals(Result("", "not found", true), c.of(11, "en", "p1"))
    }

    @Test
    fun userNames() {
        profileDb("p", (1L..5L).associateWith { "{}" to it }, mapOf(
            1L to """{"firstName":"Anna","surName":"Ivanova","localeSurNames":{"ru":"Иванова"}}""",
            2L to """{"localeNames":{"ru":"Ли"},"name":"Lee","ident":"lee"}""",
            3L to """{"localeFirstNames":{"ru":" "},"firstName":null,"surName":"Smith"}""",
            4L to """{"firstName":"Jo","surName":" ","localeSurNames":{"ru":null}}""", 5L to """{"ident":"id5"}"""))
        // For ru, each name part takes its locale value when that value is non-blank. Blank or
        // null parts drop out, and a user with no names falls back to ident.
        assertEquals(listOf("Anna Иванова", "Ли", "Smith", "Jo", "id5"), (1L..5L).map { c.of(it, "ru", "p").name })
        assertEquals("Lee", c.of(2, "en", "p").name)
        val own = GdProfiles.Profile("p", "", null, "", true, true, 1)
        // The own user's name comes from the profile's user id; without one it is empty.
        assertEquals("Anna Ivanova", c.ownUserName(own, "en"))
        assertEquals("", c.ownUserName(own.copy(userId = null), "en"))
    }
}
