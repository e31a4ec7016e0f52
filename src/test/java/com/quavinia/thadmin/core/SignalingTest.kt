/*
 * Drives Signaling clients against a running meeting server and checks, through the events each
 * listener records, the main meeting flows. These are joining, relaying SDP and candidates, media
 * and screen state, chat, host controls (lock, waiting list, password, kick), leaving, session
 * replacement and disconnects. Each test uses a fresh random six-digit meeting number and opens
 * clients through connect, so all of them are disconnected afterwards. Results are awaited by
 * idling the main looper with until.
 */
package com.quavinia.thadmin.core

import android.os.Looper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs against the stand-in meeting server (bash test.sh starts it). */
@RunWith(RobolectricTestRunner::class)
class SignalingTest {

    /** One meeting screen's listener: each call is kept as a short line. */
    private class Screen : Signaling.Listener {
        /**
         * Events are matched whole by hears, so these strings must match exactly what the tests
         * wait for.
         */
        val events = mutableListOf<String>()
        /**
         * Kept as the full payload because the admit token is read from it.
         */
        var waitResult: JSONObject? = null
        override fun onConnected() { events += "connected" }
        override fun onDisconnected(reason: String) { events += "disconnected" }
        override fun onConnectError(message: String) { events += "connect error" }
        override fun onPeerJoined(peerId: String, name: String, region: String, device: String) { events += "joined $name" }
        override fun onPeerLeft(peerId: String, reason: String) { events += "left $reason" }
        override fun onSignal(from: String, data: JSONObject) { events += "signal $data" }
        override fun onPeerMedia(peerId: String, audio: Boolean, video: Boolean) { events += "media $audio $video" }
        override fun onMeetingEnded(by: String) { events += "ended" }
        override fun onChat(message: JSONObject) { events += "chat " + message.getString("content") }
        override fun onSessionReplaced() { events += "replaced" }
        override fun onKicked() { events += "kicked" }
        override fun onHostChanged(hostPeerId: String) { events += "host $hostPeerId" }
        override fun onScreenState(peerId: String, on: Boolean, reason: String) { events += "screen $on" }
        override fun onScreenBusy(peerId: String) { events += "screen busy" }
        override fun onWaitList(list: List<JSONObject>, count: Int, locked: Boolean) { events += "waiting $count" }
        override fun onWaitResult(payload: JSONObject) { waitResult = payload }
        override fun onRoomLocked(locked: Boolean) { events += "locked $locked" }
        override fun onRoomSecurity(hasPassword: Boolean) { events += "password $hasPassword" }
    }

    /**
     * A random number from 100000 to 999999 per test so that tests do not share a meeting.
     */
    private val no = (100_000..999_999).random().toString()
    private val a = Screen()
    private val b = Screen()
    private val opened = mutableListOf<Signaling>()

    /**
     * Disconnects every client that connect opened, including ones whose listener the test no
     * longer holds.
     */
    @After
    fun close() = opened.forEach { it.disconnect() }

    /** Idles the main looper, where Signaling delivers everything, until cond holds. */
    private fun until(cond: () -> Boolean) {
        // A condition still false after 10 seconds fails with timed out; the 10 ms sleep lets
        // socket threads post to the looper between idles.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Turns a callback API into a blocking call: the callback stores its argument and the main
     * looper is idled until it arrives.
     */
    private fun <T> answer(call: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        call { result = it }
        until { result != null }
        return result!!
    }

    /**
     * The token is the client id prefixed with token-, and the call returns only once the listener
     * has heard connected.
     */
    private fun connect(screen: Screen, clientId: String) = Signaling("token-$clientId", clientId, screen).also {
        opened += it
        it.connect()
        until { "connected" in screen.events }
    }

    /**
     * Joins this test's meeting without screen sharing and blocks until the JoinResult arrives.
     */
    private fun Signaling.joinAs(name: String, password: String = "", admit: String = "") =
        answer<Signaling.JoinResult> { join(no, name, password, admit, screen = false, cb = it) }

    private fun Screen.hears(event: String) = until { event in events }

    @Test
    fun joinRelayAndChat() {
        val host = connect(a, "ca")
        val guest = connect(b, "cb")
        // A join sent again before the first is answered: only the newer one gets a result.
        val superseded = mutableListOf<Signaling.JoinResult>()
        host.join(no, "Ann", "", screen = false) { superseded += it }
        val first = host.joinAs("Ann")
        // Fifteen seconds of looper time let any late answer or timeout for the first join fire
        // before checking that it never called back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals(emptyList<Signaling.JoinResult>(), superseded)
        assertTrue(first.ok)
        // The first to join is host, and the guest's peer list holds only the host.
        assertEquals("host", first.role)
        assertEquals(no, first.meetingNo)
        val second = guest.joinAs("Bob")
        assertEquals(listOf(first.selfPeerId), second.peers.map { it.getString("peerId") })
        a.hears("joined Bob")

        host.sendSdp(second.selfPeerId!!, "offer", "v=0")
        // The relayed SDP arrives wrapped as an sdp object with type and sdp, and the candidate
        // inside a candidate object.
        b.hears("signal " + JSONObject().put("sdp", JSONObject().put("type", "offer").put("sdp", "v=0")))
        host.sendCandidate(second.selfPeerId!!, JSONObject().put("candidate", "c1"))
        b.hears("signal " + JSONObject().put("candidate", JSONObject().put("candidate", "c1")))
        guest.mediaState(audio = true, video = true)
        a.hears("media true true")
        host.mediaState(audio = true, video = false, screen = true)
        b.hears("screen true")
        guest.mediaState(audio = true, video = false, screen = true)
        // While the host shares its screen, the guest's own share attempt is answered with screen
        // busy.
        b.hears("screen busy")

        // The chat ack carries ok and the stored message, and the other client receives the
        // message too.
        val ack = answer<JSONObject> { guest.sendChat("hello", cb = it) }
        assertTrue(ack.getBoolean("ok"))
        assertEquals("hello", ack.getJSONObject("message").getString("content"))
        a.hears("chat hello")
    }

    @Test
    fun hostCommands() {
        val host = connect(a, "ca")
        val guest = connect(b, "cb")
        host.joinAs("Ann")

        // With the room locked the guest's join fails and appears in the host's waiting list with
        // count 1; approving its waitId sends the guest a payload whose admit token lets a second
        // join succeed.
        assertTrue(answer<JSONObject> { host.setLock(true, it) }.getBoolean("ok"))
        a.hears("locked true")
        val waiting = guest.joinAs("Bob")
        assertFalse(waiting.ok)
        a.hears("waiting 1")
        assertTrue(answer<JSONObject> { host.judgeWaiting(waiting.waitId, true, it) }.getBoolean("ok"))
        until { b.waitResult != null }
        val admitted = guest.joinAs("Bob", admit = b.waitResult!!.getString("admit"))
        assertTrue(admitted.ok)

        assertTrue(answer<JSONObject> { host.setPassword("1234", it) }.getBoolean("ok"))
        b.hears("password true")
        // A third client with the wrong password gets both the error text and the BAD_PASSWORD
        // code.
        val wrong = connect(Screen(), "cc").joinAs("Cid", password = "0000")
        assertEquals("会议密码错误" to "BAD_PASSWORD", wrong.error to wrong.code)

        // The kicked client hears kicked, and the host sees it leave with reason kicked.
        host.kick(admitted.selfPeerId!!)
        b.hears("kicked")
        a.hears("left kicked")
    }

    @Test
    fun leaveReplaceAndDisconnect() {
        val c = Screen()
        val host = connect(a, "ca")
        host.joinAs("Ann")
        val bob = connect(b, "cb").joinAs("Bob")
        connect(c, "cc").joinAs("Cid")

        // When the host leaves, the others hear it and Bob, who joined before Cid, becomes host.
        host.leave()
        b.hears("left leave")
        b.hears("host ${bob.selfPeerId}")
        // Joining again with Cid's client id cc replaces the first session: that client hears
        // replaced and the others see Cid leave with reason replaced.
        connect(Screen(), "cc").joinAs("Cid again")
        c.hears("replaced")
        b.hears("left replaced")
        // The newest client is Cid's second session; dropping its socket shows up as a leave with
        // reason disconnect.
        opened.last().disconnect()
        b.hears("left disconnect")
    }

    @Test
    fun sendingWithoutConnection() {
        // Never connected, yet each call must still answer through its callback: a join fails with
        // code NO_SOCKET and no peer id, and chat gets an error asking to reconnect.
        val s = Signaling("t", "c", Screen())
        val join = answer<Signaling.JoinResult> { s.join("1", "x", "", screen = false, cb = it) }
        assertEquals("NO_SOCKET", join.code)
        assertNull(join.selfPeerId)
        assertEquals("连接中断，请重连后发送", answer<JSONObject> { s.sendChat("hi", cb = it) }.getString("error"))
    }
}
