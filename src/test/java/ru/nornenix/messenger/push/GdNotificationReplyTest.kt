/*
 * Publishes a grouped chat card for chat 5 with GdNotificationReply's actions attached, then fires
 * Reply, Like and Mark as read in turn. After each one it waits for the sub text that action
 * leaves ("Not sent", "Reaction not sent", "Not marked as read"). At the end it checks that the
 * card still offers all three actions. A stored profile and session cookies are set up first so
 * the push data can be matched to profile p.
 */
package ru.nornenix.messenger.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.nornenix.readnotifications.GdNotificationGroup
import ru.nornenix.storeValue

@RunWith(RobolectricTestRunner::class)
class GdNotificationReplyTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val nm = ctx.getSystemService(NotificationManager::class.java)!!

    // Waits for the card's sub text, running the main looper as the receiver's threads finish.
    private fun await(sub: String): Notification {
        // Polls up to 1000 times, 10 ms apart, so a missing result shows within about ten seconds;
        // idling the main looper lets results posted there update the card.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            val card = nm.activeNotifications.first { it.tag == "chat.5" }.notification
            if (card.extras.getCharSequence(Notification.EXTRA_SUB_TEXT) == sub) return card
            Thread.sleep(10)
        }
        error("no $sub")
    }

    @Test
    fun replyLikeAndReadUpdateTheCard() {
        storeValue("push.profiles", """[{"id":"p","appUrl":"http://127.0.0.1:9","externalId":7,"enabled":true}]""")
        storeValue("session.cookies.p", "SESSION=s; XSRF-TOKEN=x")
        nm.createNotificationChannel(NotificationChannel("m", "m", 4))
        val builder = NotificationCompat.Builder(ctx, "m").setSmallIcon(android.R.drawable.star_on)
            .setStyle(NotificationCompat.MessagingStyle("me").addMessage("hi", 1, "A"))
            .addExtras(Bundle().apply { putLongArray("gd.messageIds", longArrayOf(9)) })
        // applicationUrl lacks the scheme and applicationUserId is a string, unlike the profile's
        // appUrl and its numeric externalId 7.
        val data = """{"chatId":"5","messageId":"9","applicationUrl":"127.0.0.1:9/","applicationUserId":"7"}"""
        GdNotificationReply.attach(ctx, builder, JSONObject(data))
        GdNotificationGroup.publish(ctx, "chat.5", 0, builder.build())

        // Action 1 is Reply, the one carrying remote inputs; the typed text goes in under the key
        // gd.reply.text.
        val reply = nm.activeNotifications.single { it.tag == "chat.5" }.notification.actions[1]
        val input = Intent().also { RemoteInput.addResultsToIntent(reply.remoteInputs, it, Bundle().apply { putString("gd.reply.text", "ok") }) }
        reply.actionIntent.send(ctx, 0, input)
        await("Not sent").actions[0].actionIntent.send()
        await("Reaction not sent").actions[2].actionIntent.send()
        assertEquals(listOf("Like", "Reply", "Mark as read"), await("Not marked as read").actions.map { "${it.title}" })
    }
}
