/*
 * Serves cast enrollment and signalling from MockWebServer requests. open stores a one-time code,
 * and enroll trades it for a fresh random route and token. signal upgrades to a WebSocket only
 * with that route's bearer token. accept, disconnect, grant, tap, path and system all go through
 * tell, which sends to the socket of the cast that connected last and throws when none has.
 */
package xyz.daldatro.companion

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * The companion host's part of the stand-in servers (companion-host.example, which cannot be had
 * here): cast enrollment, and the cast receiver (a Daldatro screen) on the far side of signalling.
 * A test or the start command plays the receiver's user through open, accept, disconnect, grant,
 * tap, path and system.
 *
 * Protocol (the one CastService speaks):
 * - open(targetName) opens a cast request shown as a 32-character code [A-Za-z0-9_-]; the web app
 *   hands it to the phone as castEnrollment's requestId.
 * - POST /api/cast/enroll {"code"} → 200 {"token", "route", "grant": {"targetName"}} for an open
 *   code (token and route fresh and random, 32 characters; the code is used up), else 404 {"error"}.
 * - WebSocket /api/cast/signal/<route> with "Authorization: Bearer <token>", else 401. Text frames,
 *   each a JSON object with a "type":
 *   receiver → phone: "ack" {resumed, active} first on every socket (resumed: the route had a
 *   socket before; active: the receiver's acceptance still stands); "accept" (the receiver's user
 *   took the cast); "disconnect" (the receiver left; a later accept takes the cast back); "answer"
 *   {sdp} to each offer while accepted; "candidate" {sdpMid, sdpMLineIndex, candidate}; "grant"
 *   {sessionId, expiresAt (epoch ms)} of screen control; "tap" {sessionId, x, y, viewWidth,
 *   viewHeight} in the receiver's view pixels, the video contained in that view; "path" {sessionId,
 *   points: [{x, y}, …]} normalized to the video; "system" {sessionId, action} (notifications, back,
 *   home, recents).
 *   phone → receiver: "offer" {sdp}; "candidate" {…}; "heartbeat"; "bye" before it closes.
 */
object CompanionHost {
    private class Cast(val token: String, val targetName: String) {
        @Volatile var socket: WebSocket? = null
        @Volatile var sockets = 0
        @Volatile var active = false
    }

    private val random = SecureRandom()
    private val requests = ConcurrentHashMap<String, String>()
    private val casts = ConcurrentHashMap<String, Cast>()
    @Volatile private var latest: Cast? = null

    fun open(targetName: String): String {
        StubServers.start()
        return secret().also { requests[it] = targetName }
    }

    fun accept() = tell(JSONObject().put("type", "accept")) { it.active = true }

    fun disconnect() = tell(JSONObject().put("type", "disconnect")) { it.active = false }

    fun grant(sessionId: String, expiresAt: Long) =
        tell(JSONObject().put("type", "grant").put("sessionId", sessionId).put("expiresAt", expiresAt))

    fun tap(sessionId: String, x: Double, y: Double, viewWidth: Int, viewHeight: Int) = tell(
        JSONObject().put("type", "tap").put("sessionId", sessionId).put("x", x).put("y", y)
            .put("viewWidth", viewWidth).put("viewHeight", viewHeight),
    )

    fun path(sessionId: String, vararg points: Pair<Double, Double>) = tell(
        JSONObject().put("type", "path").put("sessionId", sessionId)
            .put("points", JSONArray(points.map { JSONObject().put("x", it.first).put("y", it.second) })),
    )

    fun system(sessionId: String, action: String) =
        tell(JSONObject().put("type", "system").put("sessionId", sessionId).put("action", action))

    fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        return when {
            request.method == "POST" && path == "/api/cast/enroll" -> enroll(request)
            path.startsWith(SIGNAL) -> signal(path.removePrefix(SIGNAL), request.getHeader("Authorization"))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun enroll(request: RecordedRequest): MockResponse {
        val code = runCatching { JSONObject(request.body.readUtf8()).optString("code") }.getOrDefault("")
        val name = requests.remove(code)
            ?: return json(404, JSONObject().put("error", "This cast request is unknown or was already used."))
        val route = secret()
        val token = secret()
        casts[route] = Cast(token, name)
        return json(200, JSONObject().put("token", token).put("route", route).put("grant", JSONObject().put("targetName", name)))
    }

    private fun signal(route: String, authorization: String?): MockResponse {
        val cast = casts[route]?.takeIf { authorization == "Bearer ${it.token}" }
            ?: return MockResponse().setResponseCode(401)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                cast.socket = webSocket
                latest = cast
                webSocket.send(JSONObject().put("type", "ack").put("resumed", cast.sockets++ > 0).put("active", cast.active).toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = JSONObject(text)
                if (message.optString("type") == "offer" && cast.active) {
                    webSocket.send(JSONObject().put("type", "answer").put("sdp", answer(message.optString("sdp"))).toString())
                    webSocket.send(
                        JSONObject().put("type", "candidate").put("sdpMid", "0").put("sdpMLineIndex", 0)
                            .put("candidate", "candidate:2 1 udp 2122260223 127.0.0.1 9 typ host").toString(),
                    )
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        })
    }

    /** Receives every media section the offer sends. */
    private fun answer(offer: String): String =
        "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
            offer.split("\r\n").filter { it.startsWith("m=") || it.startsWith("a=mid:") }
                .joinToString("") { line -> "$line\r\n" + if (line.startsWith("a=mid:")) "a=recvonly\r\n" else "" }

    private fun tell(message: JSONObject, change: (Cast) -> Unit = {}) {
        val cast = latest ?: error("no cast has connected")
        change(cast)
        cast.socket?.send(message.toString())
    }

    private fun secret(): String = ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private const val SIGNAL = "/api/cast/signal/"
}
