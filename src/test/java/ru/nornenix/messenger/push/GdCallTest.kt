/*
 * Runs incoming-call pushes through GdCalls.handleCallEvent with a stored profile and a profile
 * database. It then inspects the posted cards by tag call.<chatId> and id 1. The cases cover
 * ringing, stopping and ending a card, and silencing the answered card when the call screen opens.
 * They also cover declining via a local HTTP server or a fallback activity, and quieting cards
 * while another call is active.
 */
package ru.nornenix.messenger.push

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ru.nornenix.host
import ru.nornenix.js
import ru.nornenix.messenger.MainActivity
import ru.nornenix.profileDb
import ru.nornenix.start
import ru.nornenix.storeValue

@RunWith(RobolectricTestRunner::class)
class GdCallTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ins = Notification.FLAG_INSISTENT

    @After fun reset() { GdCallState.activeChatId = null }

    private fun card(id: Int) = app.getSystemService(NotificationManager::class.java)!!.activeNotifications
        .firstOrNull { it.tag == "call.$id" && it.id == 1 }?.notification

    /**
     * Polls up to 2000 times, idling the main looper and sleeping 5 ms each round, because cards
     * appear asynchronously. Fails if the condition never holds.
     */
    private fun until(done: () -> Boolean) {
        repeat(2000) { if (done()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        fail()
    }

    private fun logged(text: String) = ShadowLog.getLogsForTag("GdPush").any { text in it.msg }

    /**
     * The trailing 7.0 matches the externalId 7 of the stored profile. The token is t plus the
     * chat id, e.g. t5.
     */
    private fun call(id: Int, url: String = "http://h", event: String = "incomingCall") = js(
        "GdCalls", "handleCallEvent",
        """{"eventIdentifier":"$event","chatId":"$id","token":"t$id","applicationUrl":"$url"}""", 7.0,
    )

    private fun start(url: String = "http://h") {
        start(MainActivity::class.java)
        storeValue("push.profiles", """[{"id":"p","appUrl":"$url","externalId":7,"name":"n","enabled":true,"active":true,"userId":1}]""")
        // In profile p, chat 5 belongs to user 2, whose first and last name become the card title.
        profileDb("p", mapOf(5L to ("{}" to 2L)), mapOf(2L to """{"firstName":"Anna","surName":"Li"}"""))
    }

    @Test
    fun incomingCallCardIsPendingUntilStoppedOrEnded() {
        start()
        call(5)
        until { card(5) != null }
        assertEquals("Anna Li", card(5)!!.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(card(5)!!.fullScreenIntent)
        // stopRinging cancels the card outright, and a callEnded push has the same end result.
        assertEquals(true, js("GdCalls", "isCallPending", 5.0, "t5"))
        js("GdCalls", "stopRinging", 5.0)
        assertNull(card(5))
        call(5)
        until { card(5) != null }
        call(5, event = "callEnded")
        until { card(5) == null }
    }

    @Test
    fun callScreenSilencesAcceptedCardAndGetsLinks() {
        start()
        call(5)
        call(6)
        until { card(5) != null && card(6) != null }
        // Opening the call screen with chat 5's accept link drops card 5's insistent flag and
        // full-screen intent only. Card 6 keeps ringing until its own link arrives by newIntent.
        val link = "ru.nornenix.messenger://call?chatId=5&token=t5&action=accept"
        val screen = Robolectric.buildActivity(GdCallActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        assertEquals(0, card(5)!!.flags and ins)
        assertNull(card(5)!!.fullScreenIntent)
        assertEquals(ins, card(6)!!.flags and ins)
        // The root view gets androidCallOnly and the link as launch properties.
        val options = host.rootView!!.appProperties!!
        assertTrue(options.getBoolean("androidCallOnly"))
        assertEquals(link, options.getString("androidCallLink"))
        assertTrue(shadowOf(screen.get()).showWhenLocked)
        val next = link.replace("5", "6")
        screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(next)))
        assertEquals("url" to next, host.jsEvents.last())
        assertEquals(0, card(6)!!.flags and ins)
        screen.get().onBackPressed()
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun declineRejectsOnServerOrOpensFallback() {
        val requests = LinkedBlockingQueue<String>()
        var status = 200
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") {
            val h = it.requestHeaders
            requests.add("${it.requestMethod} ${it.requestURI} ${h.getFirst("Cookie")} ${h.getFirst("X-XSRF-TOKEN")}")
            it.sendResponseHeaders(status, -1)
            it.close()
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}"
        start(url)
        // The Cookie header is sent as stored, and the XSRF-TOKEN cookie's value is also sent as
        // X-XSRF-TOKEN.
        storeValue("session.cookies.p", "sid=1; XSRF-TOKEN=abc")
        val shadowApp = shadowOf(app)
        fun decline(id: Int): Intent? {
            call(id, url)
            until { card(id) != null }
            // Action 0 is the decline broadcast. The wait also needs this chat's reject log line,
            // whose trailing space keeps chat 1 from matching 10.
            card(id)!!.actions[0].actionIntent.send()
            until { card(id) == null && logged("reject chatId=$id ") }
            return shadowApp.nextStartedActivity
        }
        try {
            // Trace: status 200 opens nothing, and status 500 opens the decline link as a
            // fallback. Empty cookies also open a fallback. With the keyguard locked, nothing is
            // started despite status 500 and no cookies.
            assertNull(decline(1))
            assertEquals("POST /api/mobile/calls/reject sid=1; XSRF-TOKEN=abc abc", requests.poll(5, SECONDS))
            status = 500
            assertEquals("ru.nornenix.messenger://call?chatId=2&token=t2&action=decline", decline(2)?.dataString)
            storeValue("session.cookies.p", "")
            assertNotNull(decline(3))
            shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
            assertNull(decline(4))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun activeCallSkipsItsCardAndQuietsOthers() {
        start()
        // Chat 5 is active, so its push only logs call.skip. Chat 6 gets a card with neither a
        // full-screen intent nor the insistent flag.
        js("GdCalls", "setActiveCall", 5.0)
        call(5)
        call(6)
        until { logged("call.skip chatId=5") && card(6) != null }
        assertNull(card(5))
        assertNull(card(6)!!.fullScreenIntent)
        assertEquals(0, card(6)!!.flags and ins)
    }
}
