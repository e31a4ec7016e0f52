/*
 * Wraps a Socket.IO client that carries a meeting's WebRTC signaling. connect() builds one socket
 * and registers a handler for each server event; each handler pulls fields out of the first JSON
 * argument and forwards them to the Listener on the main looper. Requests go out through emit.
 * Some are fire-and-forget (SDP, ICE candidates, media state, kick, leave). Others wait for an
 * acknowledgement that races a main-thread timeout, so their callback runs once. connect() must
 * come before any send, and disconnect() clears the shared socket and queued callbacks so a later
 * connect() starts fresh.
 */
package com.quavinia.thadmin.core

import android.os.Handler
import android.os.Looper
import com.quavinia.thadmin.BuildConfig
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/** Socket.IO 信令客户端（/th/socket.io，鉴权 token），WebRTC 的信令通道。 */
class Signaling(
    private val token: String?,
    private val clientId: String,
    private val listener: Listener,
) {
    /**
     * Every callback is invoked on the main thread through dispatch; members with empty default
     * bodies are optional for implementers.
     */
    interface Listener {
        fun onConnected()
        fun onDisconnected(reason: String)
        fun onConnectError(message: String)
        fun onPeerJoined(
            peerId: String, name: String,
            region: String = "", device: String = "",
        )
        fun onPeerLeft(peerId: String, reason: String)
        fun onSignal(from: String, data: JSONObject)
        fun onPeerMedia(peerId: String, audio: Boolean, video: Boolean)
        fun onMeetingEnded(by: String)
        fun onChat(message: JSONObject) {}
        fun onSessionReplaced()
        fun onKicked()
        fun onHostChanged(hostPeerId: String) {}
        fun onScreenState(peerId: String, on: Boolean, reason: String) {}
        fun onScreenDenied() {}
        fun onScreenBusy(peerId: String) {}
        fun onWaitList(list: List<JSONObject>, count: Int, locked: Boolean) {}
        fun onWaitResult(payload: JSONObject) {}
        fun onRoomLocked(locked: Boolean) {}
        fun onRoomSecurity(hasPassword: Boolean) {}
    }

    /**
     * Null until connect() and again after disconnect(); every sender returns early or reports
     * failure while it is null.
     */
    private var socket: Socket? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Posts the block to the main looper and catches anything it throws, passing the error to
     * CrashHandler.note, so an exception in a listener is recorded instead of crashing the main
     * thread.
     */
    private fun dispatch(block: () -> Unit) { main.post { runCatching(block).onFailure { CrashHandler.note("signaling", it) } } }
    /**
     * Bumped by every join() and by disconnect(). A join result is delivered only while its
     * captured generation still matches. Example: join stores 1, disconnect makes it 2, and the
     * late ack for generation 1 returns without calling back.
     */
    @Volatile private var joinGeneration = 0

    fun connect() {
        // Calling connect() again while a socket exists does nothing; disconnect() must run first
        // for a new socket to be built.
        if (socket != null) return
        val opts = IO.Options().apply {
            path = BuildConfig.SOCKET_PATH
            // WebSocket is tried first, with HTTP long-polling as the fallback. Reconnects back
            // off from 800 ms up to 4000 ms, and 15000 ms bounds each connection attempt.
            transports = arrayOf("websocket", "polling")
            reconnection = true
            reconnectionDelay = 800
            reconnectionDelayMax = 4000
            timeout = 15000
            // The token goes into the handshake auth payload only when it has content; a null or
            // blank token connects without auth.
            if (!token.isNullOrBlank()) {
                auth = mapOf("token" to token)
            }
        }
        val s = IO.socket("https://signal.example", opts)
        // All handlers are attached here, before s.connect() at the end of the method, so no early
        // event arrives without a handler.
        socket = s

        s.on(Socket.EVENT_CONNECT) { dispatch { listener.onConnected() } }
        // The reason is the first event argument turned into a string, or empty when there is
        // none.
        s.on(Socket.EVENT_DISCONNECT) { args ->
            dispatch { listener.onDisconnected(args.firstOrNull()?.toString().orEmpty()) }
        }
        s.on(Socket.EVENT_CONNECT_ERROR) { args ->
            dispatch { listener.onConnectError(args.firstOrNull()?.toString().orEmpty()) }
        }

        s.on("peer:joined") { args ->
            val p = args.firstOrNull() as? JSONObject ?: return@on
            // 资料优先取嵌在 peer 里的字段，缺失时回退到顶层字段
            val per = p.optJSONObject("peer")
            val pid = per?.optString("peerId").orEmpty().ifBlank { p.optString("peerId") }
            // A join notice without any peer id is ignored.
            if (pid.isBlank()) return@on
            val name = per?.optString("name").orEmpty().ifBlank { p.optString("name") }
            // Region and device come only from the nested peer object and stay empty when it is
            // absent.
            val region = per?.optString("region").orEmpty()
            val device = per?.optString("device").orEmpty()
            dispatch { listener.onPeerJoined(pid, name, region, device) }
        }
        s.on("peer:left") { args ->
            val p = args.firstOrNull() as? JSONObject ?: return@on
            val pid = p.optString("peerId")
            if (pid.isBlank()) return@on
            dispatch { listener.onPeerLeft(pid, p.optString("reason")) }
        }
        s.on("rtc:signal") { args ->
            val p = args.firstOrNull() as? JSONObject ?: return@on
            val from = p.optString("from")
            // Signals missing either a data object or a sender are dropped before reaching the
            // listener.
            val data = p.optJSONObject("data") ?: return@on
            if (from.isBlank()) return@on
            dispatch { listener.onSignal(from, data) }
        }
        s.on("peer:media") { args ->
            val p = args.firstOrNull() as? JSONObject ?: return@on
            val pid = p.optString("peerId")
            if (pid.isBlank()) return@on
            // optBoolean yields false for a missing field, so an absent audio or video flag reads
            // as off.
            dispatch { listener.onPeerMedia(pid, p.optBoolean("audio"), p.optBoolean("video")) }
        }
        s.on("meeting:ended") { args ->
            dispatch { listener.onMeetingEnded((args.firstOrNull() as? JSONObject)?.optString("by").orEmpty()) }
        }
        s.on("chat:new") { args ->
            val msg = args.firstOrNull() as? JSONObject ?: return@on
            dispatch { listener.onChat(msg) }
        }
        // Both server events end in the same listener call.
        s.on("session:revoked") { dispatch { listener.onSessionReplaced() } }
        s.on("session:replaced") { dispatch { listener.onSessionReplaced() } }
        s.on("host:kick") { dispatch { listener.onKicked() } }
        s.on("screen:state") { args ->
            val p = args.firstOrNull() as? JSONObject ?: return@on
            // Unlike peer:left, a blank peerId is not filtered here and passes through as an empty
            // string.
            val pid = p.optString("peerId"); val on = p.optBoolean("on"); val reason = p.optString("reason")
            dispatch { listener.onScreenState(pid, on, reason) }
        }
        s.on("screen:denied") { dispatch { listener.onScreenDenied() } }
        s.on("screen:busy") { args ->
            val p = args.firstOrNull() as? JSONObject ?: return@on
            val pid = p.optString("peerId")
            dispatch { listener.onScreenBusy(pid) }
        }
        s.on("wait:list") { args ->
            val p = args.firstOrNull() as? JSONObject ?: return@on
            val arr = p.optJSONArray("list") ?: JSONArray()
            val list = ArrayList<JSONObject>()
            // Entries that are not JSON objects are skipped.
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { list.add(it) }
            // count falls back to the number of kept entries: a list of three objects with no
            // count field gives 3.
            val count = p.optInt("count", list.size); val locked = p.optBoolean("locked")
            dispatch { listener.onWaitList(list, count, locked) }
        }
        s.on("wait:result") { args ->
            val p = args.firstOrNull() as? JSONObject ?: return@on
            dispatch { listener.onWaitResult(p) }
        }
        s.on("room:locked") { args ->
            val p = args.firstOrNull() as? JSONObject ?: return@on
            dispatch { listener.onRoomLocked(p.optBoolean("locked")) }
        }
        s.on("room:security") { args ->
            val p = args.firstOrNull() as? JSONObject ?: return@on
            dispatch { listener.onRoomSecurity(p.optBoolean("hasPassword")) }
        }
        s.on("host:changed") { args ->
            val p = args.firstOrNull() as? JSONObject ?: return@on
            dispatch { listener.onHostChanged(p.optString("hostPeerId")) }
        }

        s.connect()
    }

    /**
     * Flattened form of the room:join ack. error and code are null when blank, and role, waitId
     * and the flags default to empty or false when the ack omits them.
     */
    data class JoinResult(
        val ok: Boolean,
        val error: String?,
        val code: String?,
        val selfPeerId: String?,
        val meetingNo: String?,
        val peers: List<JSONObject>,
        val messages: List<JSONObject> = emptyList(),
        val role: String = "",
        val locked: Boolean = false,
        val waitId: String = "",
        val hasPassword: Boolean = false,
    )

    /** room:join ack：{ ok, self:{peerId,...}, meeting:{no}, peers:[...] } 或 { ok:false, error, code }。 */
    fun join(
        no: String, name: String, password: String, admit: String = "",
        screen: Boolean, cb: (JoinResult) -> Unit,
    ) {
        val s = socket
        if (s == null) {
            // Without a socket the callback runs synchronously with code NO_SOCKET, before any
            // generation is taken.
            cb(JoinResult(false, "连接未建立", "NO_SOCKET", null, null, emptyList())); return
        }
        val req = JSONObject().put("no", no)
        if (name.isNotBlank()) req.put("name", name)
        if (password.isNotBlank()) req.put("password", password)
        if (admit.isNotBlank()) req.put("admit", admit)
        if (clientId.isNotBlank()) req.put("clientId", clientId)
        /**
         * Audio is always announced as on and video as off; only the screen flag varies.
         */
        req.put("media", JSONObject().put("audio", true).put("video", false).put("screen", screen))

        val generation = ++joinGeneration
        /**
         * The timeout, the ack and an emit failure race on this flag; whichever sets it first
         * delivers the only result.
         */
        val completed = AtomicBoolean(false)
        val timeout = Runnable {
            if (generation == joinGeneration && completed.compareAndSet(false, true)) {
                cb(JoinResult(false, "入会超时，请重试", "TIMEOUT", null, null, emptyList()))
            }
        }
        /**
         * After 15 s the timeout runs on the main looper and delivers TIMEOUT, unless the ack or
         * an emit failure got there first or a newer join has taken its place.
         */
        main.postDelayed(timeout, 15_000)
        val ack = Ack { args ->
            if (generation != joinGeneration) return@Ack
            if (!completed.compareAndSet(false, true)) return@Ack
            main.removeCallbacks(timeout)
            val a = args.firstOrNull() as? JSONObject ?: run {
                // An ack without a JSON object produces a failure with no code.
                main.post { if (generation == joinGeneration) cb(JoinResult(false, "入会失败，请重试", null, null, null, emptyList())) }
                return@Ack
            }
            val ok = a.optBoolean("ok")
            val self = a.optJSONObject("self")
            val selfPeerId = self?.optString("peerId")
            val role = self?.optString("role").orEmpty()
            val meeting = a.optJSONObject("meeting")
            val meetingNo = meeting?.optString("no")
            val peers = ArrayList<JSONObject>()
            a.optJSONArray("peers")?.let { arr ->
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { peers.add(it) }
            }
            val err = a.optString("error").takeIf { it.isNotBlank() }
            val code = a.optString("code").takeIf { it.isNotBlank() }
            val messages = ArrayList<JSONObject>()
            val msgArr = a.optJSONArray("messages")
            // A missing messages array gives zero iterations and an empty list.
            for (i in 0 until (msgArr?.length() ?: 0)) msgArr?.optJSONObject(i)?.let { messages.add(it) }
            val locked = a.optBoolean("locked")
            val waitId = a.optString("waitId")
            // hasPassword is read from the meeting object, while locked and waitId are top-level
            // fields of the ack.
            val hasPassword = meeting?.optBoolean("hasPassword") ?: false
            val result = JoinResult(ok, err, code, selfPeerId, meetingNo, peers, messages, role, locked, waitId, hasPassword)
            // The result is built off the main thread and handed over with a second generation
            // check, so a disconnect between the ack and delivery still suppresses it.
            main.post { if (generation == joinGeneration) cb(result) }
        }

        /**
         * If emit throws, the pending timeout is cancelled and an EMIT failure is posted instead.
         */
        runCatching { s.emit("room:join", req, ack) }.onFailure {
            if (completed.compareAndSet(false, true)) {
                main.removeCallbacks(timeout)
                main.post { if (generation == joinGeneration) cb(JoinResult(false, "发送入会请求失败", "EMIT", null, null, emptyList())) }
            }
        }
    }

    fun sendChat(content: String, type: String = "text", attachmentId: String? = null, cb: (JSONObject) -> Unit) {
        val s = socket
        // Unlike join(), chat needs a live connection and not just a socket, and it reports
        // failure synchronously.
        if (s == null || !s.connected()) {
            cb(JSONObject().put("ok", false).put("error", "连接中断，请重连后发送")); return
        }
        val completed = AtomicBoolean(false)
        val timeout = Runnable {
            if (completed.compareAndSet(false, true)) {
                cb(JSONObject().put("ok", false).put("error", "发送超时，请重试"))
            }
        }
        main.postDelayed(timeout, 15_000)

        val req = JSONObject().put("content", content).put("type", type)
        // attachmentId is sent only when given; type defaults to text.
        if (attachmentId != null) req.put("attachmentId", attachmentId)

        runCatching {
            s.emit("chat:send", req, Ack { args ->
                if (!completed.compareAndSet(false, true)) return@Ack
                main.removeCallbacks(timeout)
                // A non-object ack is reported as a bare ok:false result.
                dispatch { cb(args.firstOrNull() as? JSONObject ?: JSONObject().put("ok", false)) }
            })
        }.onFailure {
            if (completed.compareAndSet(false, true)) {
                main.removeCallbacks(timeout)
                // This failure path calls back on the caller's thread rather than through
                // dispatch.
                cb(JSONObject().put("ok", false).put("error", "发送失败，请重试"))
            }
        }
    }

    /**
     * Reads the Socket.IO id of the current socket, or null when there is no socket; it is not the
     * selfPeerId taken from the join ack.
     */
    val peerId: String? get() = socket?.id()

    fun sendSdp(to: String, type: String, sdp: String) {
        // The description is wrapped as {sdp:{type,sdp}} and sendCandidate uses {candidate:…}.
        // Both travel inside rtc:signal's data field, which is what the rtc:signal handler passes
        // to onSignal.
        val data = JSONObject().put("sdp", JSONObject().put("type", type).put("sdp", sdp))
        emitSignal(to, data)
    }

    fun sendCandidate(to: String, candidate: JSONObject) {
        emitSignal(to, JSONObject().put("candidate", candidate))
    }

    private fun emitSignal(to: String, data: JSONObject) {
        // With no socket the signal is dropped, and emit errors are swallowed; callers get no
        // delivery feedback.
        val s = socket ?: return
        runCatching { s.emit("rtc:signal", JSONObject().put("to", to).put("data", data)) }
    }

    fun mediaState(audio: Boolean, video: Boolean, screen: Boolean = false) {
        val s = socket ?: return
        // screen defaults to false, so callers that omit it announce no screen share.
        runCatching { s.emit("media:state", JSONObject().put("audio", audio).put("video", video).put("screen", screen)) }
    }

    fun requestKeyFrame(to: String) {
        val s = socket ?: return
        runCatching { s.emit("media:keyframe", JSONObject().put("to", to)) }
    }

    /**
     * Host commands that expect an answer go through emitAckJson and get its 8 s timeout.
     */
    fun setLock(locked: Boolean, cb: (JSONObject) -> Unit) {
        emitAckJson("host:lock", JSONObject().put("locked", locked), cb)
    }

    fun setPassword(password: String, cb: (JSONObject) -> Unit) {
        emitAckJson("host:password", JSONObject().put("password", password), cb)
    }

    fun judgeWaiting(waitId: String, allow: Boolean, cb: (JSONObject) -> Unit) {
        emitAckJson("host:admit", JSONObject().put("waitId", waitId).put("allow", allow), cb)
    }

    /**
     * kick and cancelWait are fire-and-forget, so nothing reports whether the server accepted
     * them.
     */
    fun kick(peerId: String) {
        val s = socket ?: return
        runCatching { s.emit("host:kick", JSONObject().put("peerId", peerId)) }
    }

    fun cancelWait() {
        val s = socket ?: return
        runCatching { s.emit("wait:cancel", JSONObject()) }
    }

    /**
     * Uses the same once-only race as sendChat, with a shorter 8000 ms timeout. cb gets the
     * server's ack object, or an ok:false object with an error when disconnected, timed out or
     * failing to emit.
     */
    private fun emitAckJson(event: String, payload: JSONObject, cb: (JSONObject) -> Unit) {
        val s = socket
        if (s == null || !s.connected()) {
            cb(JSONObject().put("ok", false).put("error", "连接已断开，请稍后重试"))
            return
        }
        val completed = AtomicBoolean(false)
        val timeout = Runnable {
            if (completed.compareAndSet(false, true)) {
                cb(JSONObject().put("ok", false).put("error", "操作超时，请重试"))
            }
        }
        main.postDelayed(timeout, 8000)

        runCatching {
            s.emit(event, payload, Ack { args ->
                if (!completed.compareAndSet(false, true)) return@Ack
                main.removeCallbacks(timeout)
                dispatch { cb(args.firstOrNull() as? JSONObject ?: JSONObject().put("ok", false)) }
            })
        }.onFailure {
            if (completed.compareAndSet(false, true)) {
                main.removeCallbacks(timeout)
                cb(JSONObject().put("ok", false).put("error", "操作失败，请重试"))
            }
        }
    }

    fun leave() {
        val s = socket ?: return
        // Only tells the server to leave the room; the socket stays open for another join until
        // disconnect().
        runCatching {
            s.emit("room:leave", JSONObject())
        }
    }

    fun disconnect() {
        // Invalidates any in-flight join so its ack is dropped. The following
        // removeCallbacksAndMessages discards pending timeouts and listener posts that have not
        // run yet.
        joinGeneration++
        main.removeCallbacksAndMessages(null)
        // Handlers are removed before disconnecting, so the disconnect this causes is not
        // forwarded to onDisconnected. The socket is then nulled so connect() can build a new one.
        runCatching { socket?.off() }
        runCatching { socket?.disconnect() }
        runCatching { socket?.close() }
        socket = null
    }

    /**
     * False when there is no socket as well as when the socket is disconnected.
     */
    val connected: Boolean get() = socket?.connected() == true
}
