/*
 * Mounts GdMenuPopup on MainActivity through the React host. Its children must land in a shown,
 * non-focusable, full-height popup window. System back and touches must reach JS as events on the
 * view, and unmounting must hide the popup and hand back to the normal hardwareBackPress path.
 */
package ru.nornenix.menuwindow

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUiAutomation
import ru.nornenix.host
import ru.nornenix.pressBack
import ru.nornenix.start
import ru.nornenix.messenger.MainActivity
import ru.nornenix.messenger.push.GdCallActivity

@RunWith(RobolectricTestRunner::class)
class GdMenuPopupViewTest {
    @Test
    fun popupShowsChildrenSendsBackAndTouchesAndClosesOnUnmount() {
        val activity = start(MainActivity::class.java)
        val child = View(activity)
        val view = host.mount("GdMenuPopup", listOf(child))
        val idle = { shadowOf(Looper.getMainLooper()).idle() }
        idle()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        assertFalse(popup.isFocusable)
        assertEquals(MATCH_PARENT, popup.height)
        assertSame(popup.contentView, child.parent)
        assertTrue(child.isAttachedToWindow)

        // Back while the popup shows becomes onRequestClose for the view, with a null payload, and
        // does not finish the activity.
        pressBack(activity)
        assertEquals("onRequestClose" to mapOf("target" to view.id.toDouble(), "payload" to null), host.jsEvents.last())
        assertFalse(activity.isFinishing)

        // A touch at 9,9 reaches JS as topTouchStart with those coordinates, even though the popup
        // is not focusable.
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 9f, 9f, 0))
        assertEquals("topTouchStart" to mapOf("target" to view.id.toDouble(), "payload" to mapOf("x" to 9.0, "y" to 9.0)), host.jsEvents.last())

        host.unmount(view)
        assertFalse(popup.isShowing)
        pressBack(activity)
        assertEquals("hardwareBackPress", host.jsEvents.last().first)

        // Closed while the call screen is in front: back on the main screen no longer reaches it.
        val again = host.mount("GdMenuPopup", emptyList())
        idle()
        start(GdCallActivity::class.java)
        host.unmount(again)
        pressBack(activity)
        assertEquals("hardwareBackPress", host.jsEvents.last().first)
    }
}
