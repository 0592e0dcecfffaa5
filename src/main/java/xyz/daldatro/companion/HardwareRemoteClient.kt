/*
 * Keeps one WebSocket open to a server's remote-control endpoint for a single player and sends
 * either hardware key presses (browser mode) or 12-button gamepad state (game mode), reporting
 * progress through the status callback. Each connect tags its listener and timeout with a
 * generation number, so callbacks from a replaced or stopped socket are ignored once that number
 * moves on. A snapshot message decides readiness and records the server clock, which both senders
 * use to stamp outgoing messages. Drops lead to reconnects with backoff on one daemon thread,
 * while stop is final. All mutable state is guarded by lock.
 */
package xyz.daldatro.companion

import java.net.URI
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

internal class HardwareRemoteClient(
    private val origin: String,
    cookies: String,
    val playerId: String,
    private val playerName: String,
    private val status: (HardwareRemoteStatus) -> Unit,
    private val client: OkHttpClient = sharedClient,
    allowLocalTest: Boolean = false,
    private val mode: String = "browser"
) {
    private var cookies = cookies
    private val uri = URI(origin)
    private val lock = Any()
    /**
     * One daemon thread runs both the snapshot timeout and the reconnect delays; stop shuts it
     * down, so nothing is rescheduled afterwards.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "daldatro-hardware-remote").apply { isDaemon = true } }
    private var socket: WebSocket? = null
    private var generation = 0
    private var retries = 0
    private var stopped = false
    private var ready = false
    private var snapshotSeen = false
    /**
     * Maps requestId to the wall-clock send time for commands that have no result yet; send uses
     * it to cap how many are in flight.
     */
    private val pending = linkedMapOf<String, Long>()
    /**
     * Server time from the last snapshot, paired with the nanoTime taken when it arrived; sentAt
     * is serverEpoch plus the elapsed milliseconds, e.g. 1,000,000 plus 250 ms gives 1,000,250.
     */
    private var serverEpoch = 0L
    private var epochMonotonic = 0L
    private var gameSource = ""
    private var gameSequence = 0L

    init {
        // The origin must be https, or http only when allowLocalTest is set, with no user info,
        // query or fragment and an empty or root path, because the socket URL is built by
        // appending a fixed path to it.
        require((uri.scheme == "https" || (allowLocalTest && uri.scheme == "http" && uri.host in setOf("localhost", "", "::1"))) && uri.userInfo == null && uri.rawQuery == null && uri.rawFragment == null && uri.path.orEmpty() in setOf("", "/"))
        require(playerId.matches(Regex("")))
        // The cookie string must already be in the exact form scopedCookies returns.
        require(HardwareRemoteKeys.scopedCookies(cookies) == cookies)
        require(mode in setOf("browser", "game"))
    }

    fun start() = connect()
    private fun emit(phase: String, message: String) = status(HardwareRemoteStatus(phase, message, playerId, playerName, mode = mode))

    private fun connect() {
        synchronized(lock) {
            if (stopped) return
            // Bumping generation makes every callback and timer from an earlier socket return
            // early.
            val current = ++generation
            ready = false
            snapshotSeen = false
            pending.clear()
            // Each connection gets a new source id and restarts its sequence at zero.
            gameSource = "native-${UUID.randomUUID()}"
            gameSequence = 0
            emit("connecting", "Connecting to $playerName")
            socket = client.newWebSocket(Request.Builder().url("${origin.trimEnd(*charArrayOf())}/ws/remote-control").header("Origin", origin.trimEnd(*charArrayOf())).header("Cookie", cookies).build(), object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(lock) {
                    if (stopped || generation != current) return
                    // Oversized messages end the session instead of being parsed.
                    if (text.length > 262_144) return stop("The screen sent an invalid response.")
                    val message = runCatching { JSONObject(text) }.getOrNull() ?: return
                    if (message.optString("type") == "snapshot") {
                        snapshotSeen = true
                        if (!message.has("hardwareRemoteAllowed")) return stop("Update Daldatro Media to enable hardware remote control.")
                        if (!message.optBoolean("hardwareRemoteAllowed")) return stop("Pair this phone as a personal remote to navigate your browser.")
                        serverEpoch = message.optLong("serverTime", 0L); epochMonotonic = System.nanoTime(); if (serverEpoch <= 0) return stop("Update Daldatro Media to enable hardware remote control.")
                        val players = message.optJSONArray("players") ?: return
                        val player = (0 until players.length()).mapNotNull(players::optJSONObject).firstOrNull { it.optString("") == playerId }
                        // The link is ready only when this player is listed and its capability
                        // flag for the current mode is true; a missing player leaves ready false.
                        ready = player?.optJSONObject("state")?.optJSONObject("capabilities")?.optBoolean(if (mode == "game") "nativeGamepad" else "hardwareRemote") == true
                        // A snapshot proves the link works, so the backoff starts over.
                        retries = 0
                        emit(if (ready) "active" else "waiting", when {
                            player == null -> "$playerName is offline. Buttons are paused."
                            !ready && mode == "game" -> "Launch and start the game on $playerName. Reload its game page if needed. Controls are released while waiting."
                            !ready -> "Stop phone casting or reload $playerName to enable hardware remote control."
                            else -> "Controlling $playerName. You can use other phone apps."
                        })
                    } else if (message.optString("type") == "result") {
                        pending.remove(message.optString("requestId"))
                        // A failed result only reports the problem; the client stays connected.
                        if (!message.optBoolean("", true)) emit("waiting", if (message.optString("error") == "hardware_remote_input_expired") "Connection delayed. That button was discarded; press it again." else "The screen could not perform that button action.")
                    }
                }
                // Answers the server's close with the same code so onClosed follows.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
                // A 401, 403 or 404 on the upgrade counts as lost pairing and stops the client
                // instead of retrying.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = disconnected(current, response?.code in setOf(401, 403, 404))
                // Close code 1008 is likewise treated as revoked.
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = disconnected(current, code == 1008)
            })
            // Drop the connection if no snapshot arrives in time.
            scheduler.schedule({ synchronized(lock) { if (!stopped && generation == current && !snapshotSeen) { socket?.cancel(); disconnected(current, false) } } }, 10, TimeUnit.SECONDS)
        }
    }

    private fun disconnected(current: Int, revoked: Boolean): Unit = synchronized(lock) {
        if (stopped || current != generation) return
        ready = false; pending.clear(); socket = null
        if (revoked) return stop("Pairing was revoked or expired. Pair this phone again.")
        emit("reconnecting", "Connection lost. Buttons are paused while reconnecting.")
        // Exponential backoff capped at 15 seconds.
        val delay = minOf(15, 1 shl minOf(retries++, 4))
        // With retries at 0, 1, 2 and 3 the delays are 1, 2, 4 and 8 seconds; from then on 16 is
        // capped to 15.
        scheduler.schedule({ synchronized(lock) { if (!stopped && generation == current) connect() } }, delay.toLong(), TimeUnit.SECONDS)
    }

    fun send(key: String): Boolean = synchronized(lock) {
        // Refuses keys outside the known actions, the "none" key, and sends made while not ready
        // or with more than 4,096 bytes queued.
        if (mode != "browser" || stopped || !ready || key !in RemoteButtonBindings.actions || key == "none" || socket == null || socket!!.queueSize() > 4_096) return false
        // Entries older than five seconds are dropped first, then at most 16 commands may be
        // awaiting a result.
        val now = System.currentTimeMillis(); pending.entries.removeAll { now - it.value > 5_000 }; if (pending.size >= 16) return false
        val requestId = UUID.randomUUID().toString()
        val sent = socket!!.send(JSONObject().put("type", "command").put("playerId", playerId).put("requestId", requestId).put("command", JSONObject().put("action", "hardwareKey").put("key", key).put("sentAt", serverEpoch + ((System.nanoTime() - epochMonotonic) / 1_000_000))).toString())
        // Only commands the socket accepted into its queue are tracked.
        if (sent) pending[requestId] = now
        sent
    }

    fun sendGameState(values: List<Int>, releaseAll: Boolean = false): Boolean = synchronized(lock) {
        // releaseAll skips the ready check so controls can still be released while waiting;
        // otherwise values must hold exactly 12 entries, each 0 or 1.
        if (mode != "game" || stopped || (!ready && !releaseAll) || socket == null || socket!!.queueSize() > 4_096 || values.size != 12 || values.any { it !in 0..1 }) return false
        if (serverEpoch <= 0) return false
        // The pre-increment makes the first message of a connection sequence 1.
        val input = JSONObject().put("controller", 0).put("source", gameSource).put("sequence", ++gameSequence).put("sentAt", serverEpoch + ((System.nanoTime() - epochMonotonic) / 1_000_000))
        if (releaseAll) input.put("releaseAll", true) else input.put("controls", JSONArray().also { array -> values.forEachIndexed { index, value -> array.put(JSONObject().put("index", index).put("value", value)) } })
        socket!!.send(JSONObject().put("type", "native-game-input").put("playerId", playerId).put("input", input).toString())
    }

    fun stop(message: String = "Hardware remote stopped."): Unit = synchronized(lock) {
        if (stopped) return
        // The release is sent before stopped is set, because sendGameState refuses once stopped is
        // true.
        if (mode == "game") sendGameState(List(12) { 0 }, true)
        // Raising generation voids outstanding listener callbacks, and clearing cookies keeps them
        // out of any later use.
        stopped = true; generation++; ready = false; pending.clear(); cookies = ""; socket?.close(1000, "Hardware mode stopped"); socket = null; scheduler.shutdownNow(); emit("stopped", message)
    }

    companion object {
        /**
         * Redirects are not followed, so a redirect answer fails the upgrade; pings every 15
         * seconds keep the socket checked.
         */
        private val sharedClient = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).pingInterval(15, TimeUnit.SECONDS).build()
    }
}
