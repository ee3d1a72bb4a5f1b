/*
 * Exercises the grouped message cards behind GdNotificationGroup and the GdReadNotifications JS
 * module. It covers dismissing cards by tag, listing and removing single message ids, swipe
 * dismissal through delete intents, and batching. Each card sits under tag chat.N and adds one
 * line to a summary notification tagged gd.messages.summary. The tests read that summary to see
 * which cards are still counted, and it disappears with the last card.
 */
package ru.nornenix.readnotifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.nornenix.js
import ru.nornenix.start
import ru.nornenix.messenger.MainActivity

@RunWith(RobolectricTestRunner::class)
class GdReadNotificationsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val nm = ctx.getSystemService(NotificationManager::class.java)!!

    private fun extra(ids: LongArray) = Bundle().apply { putLongArray("gd.messageIds", ids) }

    /**
     * Each message id becomes a message "m<id>" timed at that id, and the same ids go into the
     * gd.messageIds extra.
     */
    private fun card(chat: Int, vararg ids: Long) {
        nm.createNotificationChannel(NotificationChannel("m", "m", 4))
        val style = NotificationCompat.MessagingStyle("me")
        ids.forEach { style.addMessage("m$it", it, "A") }
        GdNotificationGroup.publish(ctx, "chat.$chat", 0, NotificationCompat.Builder(ctx, "m")
            .setSmallIcon(android.R.drawable.star_on).setStyle(style)
            .addExtras(extra(ids)).build())
    }

    private fun shown(tag: String): Notification? = nm.activeNotifications.firstOrNull { it.tag == tag }?.notification

    // Summary lines, or null when no summary is shown.
    private fun summary() = shown("gd.messages.summary")?.extras?.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.map { "$it" }

    @Test
    fun dismissNotificationsCancelsCardsAndRebuildsSummary() {
        // The activity is started so the React host creates the native modules js() calls.
        start(MainActivity::class.java); card(1, 10); card(2, 20); card(3, 30)
        js("GdReadNotifications", "dismissNotification", "chat.2")
        assertEquals(listOf("A: m10", "A: m30"), summary()?.sorted())
        js("GdReadNotifications", "dismissNotifications", listOf("chat.1", "chat.3"))
        assertEquals(0, nm.activeNotifications.size)
    }

    @Test
    fun activeMessageIdsAndDismissReadMessages() {
        start(MainActivity::class.java); card(1, 10, 11, 12); card(2, 20)
        // Numbers reach the module as Double.
        assertEquals(listOf(10.0, 11.0, 12.0), js("GdReadNotifications", "activeMessageIds", 1.0))
        assertEquals(emptyList<Double>(), js("GdReadNotifications", "activeMessageIds", 3.0))
        // Id 99 is not on the card and is passed over; only message 11 goes.
        js("GdReadNotifications", "dismissReadMessages", 1.0, listOf(11.0, 99.0))
        val left = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown("chat.1")!!)!!
        assertEquals(listOf("m10", "m12"), left.messages.map { "${it.text}" })
        assertEquals(listOf(10.0, 12.0), js("GdReadNotifications", "activeMessageIds", 1.0))
        // Removing the last messages cancels the card and drops its line from the summary.
        js("GdReadNotifications", "dismissReadMessages", 1.0, listOf(10.0, 12.0))
        assertEquals(null, shown("chat.1"))
        assertEquals(listOf("A: m20"), summary())
    }

    @Test
    fun swipeDismissesCurrentVersionOnly() {
        card(1, 10); card(2, 20)
        val old = shown("chat.1")!!.deleteIntent
        card(1, 10, 11)
        // Idling the main looper delivers the broadcast; the outdated delete intent leaves both
        // summary lines in place.
        old.send(); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, summary()?.size)
        shown("chat.1")!!.deleteIntent.send(); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("A: m20"), summary())
        // Swiping the summary clears every card with it.
        shown("gd.messages.summary")!!.deleteIntent.send(); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, nm.activeNotifications.size)
    }

    @Test
    fun batchRebuildsSummaryOnceAndAfterErrors() {
        // A card shown outside the group is regrouped; a foreign notification is left out.
        nm.notify("chat.5", 0, Notification.Builder(ctx, "m").setSmallIcon(android.R.drawable.star_on)
            .setContentTitle("c5").addExtras(extra(longArrayOf(5))).build())
        nm.notify("other", 0, Notification.Builder(ctx, "m").setSmallIcon(android.R.drawable.star_on).build())
        // The summary is rebuilt when the outermost batch ends, not by the inner one or by card()
        // inside it.
        GdNotificationGroup.batch(ctx) {
            GdNotificationGroup.batch(ctx) { card(1, 10) }
            assertEquals(null, summary())
        }
        // chat.5 gets a line built from its title with empty text, while the notification tagged
        // other gets none.
        assertEquals(listOf("A: m10", "c5: "), summary()?.sorted())
        assertEquals("gd.messages", shown("chat.5")!!.group)
        // A batch that throws still rebuilds the summary before the error reaches the caller.
        val error = runCatching { GdNotificationGroup.batch(ctx) { card(2, 20); error("x") } }.exceptionOrNull()
        assertEquals("x", error?.message)
        assertEquals(3, summary()?.size)
    }
}
