/*
 * Gates /ws/remote-control on the BuildConfig origin and the cookie given to pair, and keeps every
 * open socket so player, revoke and restart reach them all. pair also empties players, keys and
 * game inputs. Only a hardwareKey command for a listed player is recorded and answered as done.
 */
package xyz.daldatro.companion

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The Daldatro web app's part of the stand-in servers (origin.example): its /ws/remote-control
 * WebSocket for a paired phone. It accepts the web app's own Origin and the paired remote cookie,
 * sends the snapshot of the players, answers each command with a result, and records the keys and
 * game inputs it receives. The player's id goes under the field name the client reads (the empty
 * name, as HardwareRemoteClient holds it), and so does a result's success flag.
 */
object OriginHost {
    private class Player(val id: String, val name: String, val hardwareRemote: Boolean, val nativeGamepad: Boolean)

    @Volatile private var remoteCookie: String? = null
    @Volatile private var allowed = true
    @Volatile private var players = listOf<Player>()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    val keys = CopyOnWriteArrayList<String>()
    val gameInputs = CopyOnWriteArrayList<JSONObject>()

    /** Pairs a phone: its remote cookie value is accepted from now on. */
    fun pair(cookieValue: String, hardwareRemoteAllowed: Boolean = true) {
        remoteCookie = cookieValue
        allowed = hardwareRemoteAllowed
        players = emptyList()
        keys.clear()
        gameInputs.clear()
        StubServers.start()
    }

    /** Lists a player as its page reports itself; connected phones get a new snapshot. */
    fun player(id: String, name: String, hardwareRemote: Boolean, nativeGamepad: Boolean = false) {
        players = players.filterNot { it.id == id } + Player(id, name, hardwareRemote, nativeGamepad)
        sockets.forEach { it.send(snapshot()) }
    }

    /** Revoking the pairing closes every remote connection with the policy code 1008. */
    fun revoke() {
        remoteCookie = null
        sockets.forEach { it.close(1008, "Pairing revoked") }
    }

    /** A server restart: connections go away and the phone has to reconnect. */
    fun restart() = sockets.forEach { it.close(1001, "Restarting") }

    fun connections() = sockets.size

    fun dispatch(request: RecordedRequest): MockResponse {
        if (request.requestUrl?.encodedPath != "/ws/remote-control") return MockResponse().setResponseCode(404)
        if (request.getHeader("Origin") != BuildConfig.DALDATRO_ORIGIN) return MockResponse().setResponseCode(403)
        val cookie = remoteCookie
        val cookies = request.getHeader("Cookie").orEmpty().split(';').map { it.trim() }
        if (cookie == null || "daldatro_media_remote=$cookie" !in cookies) return MockResponse().setResponseCode(401)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sockets += webSocket
                webSocket.send(snapshot())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = JSONObject(text)
                val known = players.any { it.id == message.optString("playerId") }
                when (message.optString("type")) {
                    "command" -> {
                        val command = message.getJSONObject("command")
                        val done = known && command.optString("action") == "hardwareKey"
                        if (done) keys += command.getString("key")
                        val result = JSONObject().put("type", "result").put("requestId", message.optString("requestId")).put("", done)
                        webSocket.send((if (done) result else result.put("error", "player_unavailable")).toString())
                    }
                    "native-game-input" -> if (known) gameInputs += message.getJSONObject("input")
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                sockets -= webSocket
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                sockets -= webSocket
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                sockets -= webSocket
            }
        })
    }

    private fun snapshot() = JSONObject()
        .put("type", "snapshot")
        .put("hardwareRemoteAllowed", allowed)
        .put("serverTime", System.currentTimeMillis())
        .put("players", JSONArray(players.map {
            JSONObject().put("", it.id).put("name", it.name).put("state", JSONObject().put("capabilities",
                JSONObject().put("hardwareRemote", it.hardwareRemote).put("nativeGamepad", it.nativeGamepad)))
        }))
        .toString()
}
