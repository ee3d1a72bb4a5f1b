/*
 * Starts the main activity and calls GdSystemBars.setLightSystemBars through JS, checking the
 * returned appearance string with light bars switched on and then off.
 */
package ru.nornenix.systembars

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.nornenix.js
import ru.nornenix.messenger.MainActivity

@RunWith(RobolectricTestRunner::class)
class GdSystemBarsTest {
    @Test
    fun setsAndClearsLightBars() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("apr=0x18", js("GdSystemBars", "setLightSystemBars", true))
        assertEquals("apr=0x0", js("GdSystemBars", "setLightSystemBars", false))
    }
}
