package xyz.daldatro.companion

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.WindowManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * One cast: the screen through VerifiedScreenCapturer and PrivacyVideoProcessor to a WebRTC peer
 * connection, negotiated over the companion host's signalling socket (its protocol is written at
 * the top of stubs/servers/.../CompanionHost.kt). All state changes run on the main thread; socket
 * and WebRTC callbacks are posted to it.
 */
class CastService : Service(), VerifiedScreenCapturer.Callback {
    private val handler = Handler(Looper.getMainLooper())
    private val signal = CastSignalGate()
    private val gestures = GestureAuthorityGate()
    private val processor = PrivacyVideoProcessor()
    private var privacy = CastPrivacyState()
    private var origin = ""
    private var token = ""
    private var route = ""
    private var touchRequested = false
    private var verifiedFullDisplay = false
    private var captureWidth = 0
    private var captureHeight = 0
    private var projection: MediaProjection? = null
    private var capturer: VerifiedScreenCapturer? = null
    private var factory: PeerConnectionFactory? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null
    internal var videoTrack: VideoTrack? = null
    internal var audioTrack: AudioTrack? = null
    private var peer: PeerConnection? = null
    // Bumped whenever the peer connection is replaced, so callbacks of an old one are ignored.
    private var peerGeneration = 0
    private var socket: WebSocket? = null

    private val reconnect = Runnable { if (currentState == "reconnecting") connect() }
    private val heartbeat = object : Runnable {
        override fun run() {
            if (!signal.canHeartbeat()) return
            socket?.send(JSONObject().put("type", "heartbeat").toString())
            handler.postDelayed(this, HEARTBEAT_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL, "Casting", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startCast(intent)
            ACTION_TOGGLE_PRIVACY -> if (active()) {
                privacy.userPrivate = !privacy.userPrivate
                currentPrivate = privacy.userPrivate
                applyPrivacy()
                publish(currentState)
            }
            ACTION_TOGGLE_AUDIO -> if (active()) {
                currentAudioMuted = !currentAudioMuted
                applyPrivacy()
                publish(currentState)
            }
            ACTION_STOP -> end("stopped", "Casting stopped.")
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (active()) end("stopped", "Casting stopped.")
        super.onDestroy()
    }

    private fun startCast(intent: Intent) {
        teardown()
        origin = intent.getStringExtra("origin").orEmpty()
        token = intent.getStringExtra("token").orEmpty()
        route = intent.getStringExtra("route").orEmpty()
        currentTargetName = intent.getStringExtra("target_name").orEmpty().ifBlank { "Daldatro screen" }
        currentHasAudio = intent.getBooleanExtra("audio", false) || intent.getBooleanExtra("microphone", false)
        touchRequested = intent.getBooleanExtra("touch", false)
        privacy = CastPrivacyState()
        currentPrivate = false
        currentAudioMuted = false
        currentState = "connecting"
        currentMessage = message("connecting")
        // Android accepts the projection only from a service already in the foreground with this type.
        startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        try {
            @Suppress("DEPRECATION")
            val data = intent.getParcelableExtra<Intent>("result_data")
            val granted = data?.let {
                getSystemService(MediaProjectionManager::class.java).getMediaProjection(intent.getIntExtra("result_code", 0), it)
            } ?: return end("error", NativeCastDiagnostic.stage("CAST_PROJECTION", "consent"))
            projection = granted
            startMedia(granted, intent)
        } catch (e: Exception) {
            return end("error", NativeCastDiagnostic.sdk("CAST_MEDIA", e.message))
        }
        publish("connecting")
        connect()
    }

    private fun startMedia(granted: MediaProjection, intent: Intent) {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(applicationContext).createInitializationOptions())
        val factory = PeerConnectionFactory.builder().createPeerConnectionFactory().also { factory = it }
        val capturer = VerifiedScreenCapturer(granted, intent.getBooleanExtra("full_display_requested", false), this).also { capturer = it }
        val source = factory.createVideoSource(capturer.isScreencast).also { videoSource = it }
        source.setVideoProcessor(processor)
        videoTrack = factory.createVideoTrack("screen", source)
        if (currentHasAudio) {
            audioSource = factory.createAudioSource(MediaConstraints()).also { audioTrack = factory.createAudioTrack("audio", it) }
        }
        // Private (black, silent) from the first frame until the receiver accepts and media connects.
        applyPrivacy()
        capturer.initialize(SurfaceTextureHelper.create("CastCapture", null), applicationContext, source.capturerObserver)
        val (longEdge, fps) = QUALITIES[intent.getIntExtra("quality", 0).coerceIn(0, QUALITIES.size - 1)]
        val screen = screenBounds()
        val scale = minOf(1.0, longEdge.toDouble() / maxOf(screen.width(), screen.height()))
        capturer.startCapture((screen.width() * scale).toInt(), (screen.height() * scale).toInt(), fps)
    }

    private fun connect() {
        val request = Request.Builder()
            .url("$origin/api/cast/signal/$route")
            .header("Authorization", "Bearer $token")
            .build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                handler.post { if (webSocket === socket) signal.socketOpened() }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = runCatching { JSONObject(text) }.getOrNull() ?: return
                handler.post { if (webSocket === socket) receive(message) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                handler.post { if (webSocket === socket) lost() }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                handler.post {
                    if (webSocket !== socket) return@post
                    // An HTTP answer instead of an upgrade is a refusal (expired or unknown cast);
                    // anything else is a lost connection.
                    if (response != null) end("error", NativeCastDiagnostic.sdk("CAST_SIGNAL", "HTTP ${response.code}"))
                    else lost()
                }
            }
        })
    }

    private fun lost() {
        signal.socketLost()
        privacy.signalingLost()
        closePeer()
        applyPrivacy()
        publish("reconnecting")
        handler.postDelayed(reconnect, RECONNECT_MS)
    }

    private fun receive(message: JSONObject) {
        when (message.optString("type")) {
            "ack" -> {
                signal.sessionAcknowledged()
                handler.removeCallbacks(heartbeat)
                handler.postDelayed(heartbeat, HEARTBEAT_MS)
                if (message.optBoolean("resumed")) privacy.resumed(message.optBoolean("active"))
                applyPrivacy()
                if (privacy.leaseAccepted) offer() else publish("waiting")
            }
            "accept" -> {
                privacy.accepted()
                applyPrivacy()
                offer()
            }
            "disconnect" -> {
                privacy.receiverDisconnected()
                closePeer()
                applyPrivacy()
                publish("waiting")
            }
            "answer" -> peer?.let { it.setRemoteDescription(Sdp(it), SessionDescription(SessionDescription.Type.ANSWER, message.optString("sdp"))) }
            "candidate" -> peer?.addIceCandidate(IceCandidate(message.optString("sdpMid"), message.optInt("sdpMLineIndex"), message.optString("candidate")))
            "grant" -> if (controlAllowed()) {
                gestures.authorize(message.optString("sessionId"), message.optLong("expiresAt"), captureWidth, captureHeight, System.currentTimeMillis())
            }
            "tap" -> control(message) { grant ->
                val (x, y) = TouchMapper.normalizedFromContainedView(
                    message.optDouble("x"), message.optDouble("y"), message.optInt("viewWidth"), message.optInt("viewHeight"),
                    grant.captureWidth, grant.captureHeight,
                ) ?: return@control null
                val screen = screenBounds()
                val point = TouchMapper.mapNormalized(x, y, grant.captureWidth, grant.captureHeight, screen.width(), screen.height())
                    ?: return@control null
                return@control { service -> service.tap(point) }
            }
            "path" -> control(message) { grant ->
                val wire = message.optJSONArray("points") ?: return@control null
                val points = (0 until wire.length()).map { index ->
                    wire.optJSONObject(index)?.let { NormalizedTouchPoint(it.optDouble("x"), it.optDouble("y")) } ?: return@control null
                }
                val screen = screenBounds()
                val path = TouchMapper.mapNormalizedPath(points, grant.captureWidth, grant.captureHeight, screen.width(), screen.height())
                    ?: return@control null
                return@control { service -> service.stroke(path) }
            }
            "system" -> control(message) {
                val action = RemoteSystemAction.fromWire(message.optString("action")) ?: return@control null
                return@control { service -> service.perform(action) }
            }
        }
    }

    private fun controlAllowed() = touchRequested && verifiedFullDisplay && !privacy.effectivePrivate

    /**
     * Control messages act only under the receiver's current grant for their session; the grant is
     * checked again right before dispatch, after the mapping.
     */
    private fun control(message: JSONObject, prepare: (GestureAuthority) -> ((DaldatroAccessibilityService) -> Boolean)?) {
        val sessionId = message.optString("sessionId")
        val grant = gestures.snapshot() ?: return
        if (!controlAllowed() || !gestures.isCurrent(grant, sessionId, System.currentTimeMillis())) return
        val dispatch = prepare(grant) ?: return
        if (!gestures.isCurrent(grant, sessionId, System.currentTimeMillis())) return
        DaldatroAccessibilityService.connected?.let(dispatch)
    }

    private fun offer() {
        closePeer()
        val factory = factory ?: return
        val generation = peerGeneration
        val connection = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                handler.post {
                    if (generation != peerGeneration) return@post
                    send(JSONObject().put("type", "candidate").put("sdpMid", candidate.sdpMid)
                        .put("sdpMLineIndex", candidate.sdpMLineIndex).put("candidate", candidate.sdp))
                }
            }

            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                handler.post { if (generation == peerGeneration) mediaState(newState) }
            }
        }) ?: return end("error", NativeCastDiagnostic.stage("CAST_PEER", "create_peer"))
        peer = connection
        videoTrack?.let { connection.addTrack(it, listOf("cast")) }
        audioTrack?.let { connection.addTrack(it, listOf("cast")) }
        connection.createOffer(Sdp(connection), MediaConstraints())
    }

    private fun mediaState(state: PeerConnection.PeerConnectionState) {
        when (state) {
            PeerConnection.PeerConnectionState.CONNECTED -> if (privacy.connected()) {
                applyPrivacy()
                publish("live")
            }
            PeerConnection.PeerConnectionState.DISCONNECTED, PeerConnection.PeerConnectionState.FAILED -> {
                privacy.mediaInterrupted()
                applyPrivacy()
                publish("reconnecting")
                if (privacy.leaseAccepted) offer()
            }
            else -> Unit
        }
    }

    private inner class Sdp(private val connection: PeerConnection) : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {
            handler.post {
                if (connection !== peer) return@post
                connection.setLocalDescription(this, sdp)
                send(JSONObject().put("type", sdp.type.canonicalForm()).put("sdp", sdp.description))
            }
        }

        override fun onSetSuccess() = Unit

        override fun onCreateFailure(error: String?) = failed(error)

        override fun onSetFailure(error: String?) = failed(error)

        private fun failed(error: String?) {
            handler.post { if (connection === peer) end("error", NativeCastDiagnostic.sdk("CAST_SDP", error)) }
        }
    }

    private fun send(message: JSONObject) = signal.sendIfAcknowledged { socket?.send(message.toString()) == true }

    private fun closePeer() {
        peerGeneration += 1
        peer?.dispose()
        peer = null
    }

    /**
     * The user's hide choice or the safety rule blacks out video and silences audio; mute silences
     * audio alone. Hiding also withdraws screen control.
     */
    private fun applyPrivacy() {
        val hidden = privacy.effectivePrivate
        processor.private.set(hidden)
        audioTrack?.setEnabled(!hidden && !currentAudioMuted)
        if (hidden) gestures.clear()
    }

    override fun onGeometry(width: Int, height: Int, verifiedFullDisplay: Boolean) {
        // A grant names the capture size it was given for; any change withdraws it.
        if (width != captureWidth || height != captureHeight || verifiedFullDisplay != this.verifiedFullDisplay) gestures.clear()
        captureWidth = width
        captureHeight = height
        this.verifiedFullDisplay = verifiedFullDisplay
    }

    // The receiver keeps what it last showed; nothing to change here.
    override fun onVisibilityChanged(visible: Boolean) = Unit

    override fun onProjectionStopped() {
        if (active()) end("stopped", "Screen sharing ended.")
    }

    private fun teardown() {
        handler.removeCallbacksAndMessages(null)
        closePeer()
        socket?.let { closing ->
            send(JSONObject().put("type", "bye"))
            socket = null
            closing.close(1000, "stopped")
        }
        signal.socketLost()
        gestures.clear()
        capturer?.dispose()
        capturer = null
        // The capturer stops the projection it started; this covers a failure before that.
        runCatching { projection?.stop() }
        projection = null
        videoTrack?.dispose()
        audioTrack?.dispose()
        videoSource?.dispose()
        audioSource?.dispose()
        factory?.dispose()
        videoTrack = null
        audioTrack = null
        videoSource = null
        audioSource = null
        factory = null
    }

    private fun end(state: String, message: String) {
        teardown()
        publish(state, message)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun active() = currentState in setOf("connecting", "waiting", "live", "reconnecting")

    private fun message(state: String) = when (state) {
        "connecting" -> "Connecting to $currentTargetName…"
        "waiting" -> "Waiting for $currentTargetName to accept the cast."
        "live" -> if (currentPrivate) "Screen hidden and audio off on $currentTargetName." else "Sharing your screen with $currentTargetName."
        "reconnecting" -> "Connection to $currentTargetName lost. Reconnecting…"
        else -> currentMessage
    }

    /** Sets the companion fields first, so a receiver of the broadcast reading them sees the same. */
    private fun publish(state: String, text: String = message(state)) {
        currentState = state
        currentMessage = text
        if (active()) getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification())
        sendBroadcast(
            Intent(ACTION_STATE).setPackage(packageName)
                .putExtra("state", state)
                .putExtra("message", text)
                .putExtra("private", currentPrivate)
                .putExtra("audio_muted", currentAudioMuted),
        )
    }

    private fun notification(): Notification {
        fun action(label: String, action: String, code: Int) = Notification.Action.Builder(
            Icon.createWithResource(this, R.drawable.ic_daldatro),
            label,
            PendingIntent.getService(this, code, Intent(this, CastService::class.java).setAction(action), PendingIntent.FLAG_IMMUTABLE),
        ).build()
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_daldatro)
            .setContentTitle("Casting to $currentTargetName")
            .setContentText(currentMessage)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, CastActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .addAction(action(if (currentPrivate) "Show" else "Hide", ACTION_TOGGLE_PRIVACY, 1))
            .addAction(action("Stop", ACTION_STOP, 2))
            .build()
    }

    private fun screenBounds(): Rect =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getSystemService(WindowManager::class.java).maximumWindowMetrics.bounds
        else resources.displayMetrics.let { Rect(0, 0, it.widthPixels, it.heightPixels) }

    companion object {
        @Volatile var currentState = "stopped"
        @Volatile var currentMessage = ""
        @Volatile var currentPrivate = false
        @Volatile var currentAudioMuted = false
        @Volatile var currentTargetName = "Daldatro screen"
        @Volatile var currentHasAudio = false

        private const val ACTION_START = "xyz.daldatro.companion.START_CAST"
        private const val ACTION_TOGGLE_PRIVACY = "xyz.daldatro.companion.TOGGLE_PRIVACY"
        private const val ACTION_TOGGLE_AUDIO = "xyz.daldatro.companion.TOGGLE_CAST_AUDIO"
        private const val ACTION_STOP = "xyz.daldatro.companion.STOP_CAST"
        private const val ACTION_STATE = "xyz.daldatro.companion.CAST_STATE"
        private const val CHANNEL = "cast"
        private const val NOTIFICATION_ID = 5
        private const val HEARTBEAT_MS = 15_000L
        private const val RECONNECT_MS = 2_000L

        /** CastActivity's quality choices in order: long edge in pixels and frame rate. */
        private val QUALITIES = listOf(1280 to 30, 854 to 15, 1920 to 15)

        private val client = OkHttpClient()
    }
}
