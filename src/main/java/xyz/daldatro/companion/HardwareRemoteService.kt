package xyz.daldatro.companion

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat

/**
 * Runs one HardwareRemoteClient for a player and turns the selected remote's keys (browser mode)
 * or its buttons and D-pad (game mode) into input for it. The accessibility service hands every
 * key to the running instance; a notification with Stop keeps it in the foreground.
 */
class HardwareRemoteService : Service() {
    @Volatile private var client: HardwareRemoteClient? = null
    private var descriptor = ""
    var mode = "browser"
        private set
    private val keys = HardwareRemoteKeys()
    internal val gamepad = NativeGamepad()
    internal val buttonTest = HardwareButtonTest()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            halt()
            return START_NOT_STICKY
        }
        val playerId = intent?.getStringExtra(EXTRA_PLAYER_ID).orEmpty()
        val playerName = intent?.getStringExtra(EXTRA_PLAYER_NAME).orEmpty()
        foreground(playerName)
        // A new start replaces the running session.
        client?.let { client = null; it.stop() }
        keys.stop(); gamepad.stop(); buttonTest.clear()
        descriptor = intent?.getStringExtra(EXTRA_DESCRIPTOR).orEmpty()
        mode = intent?.getStringExtra(EXTRA_MODE) ?: "browser"
        val origin = BuildConfig.DALDATRO_ORIGIN
        val cookies = HardwareRemoteKeys.scopedCookies(CookieManager.getInstance().getCookie(origin)).orEmpty()
        // The client's own checks (remote cookie, player id, mode) refuse by throwing; that becomes
        // a stopped status the page and the screen can show.
        client = try {
            HardwareRemoteClient(origin, cookies, playerId, playerName, ::status, mode = mode)
        } catch (refused: IllegalArgumentException) {
            latest = HardwareRemoteStatus("stopped", "Hardware remote could not start for $playerName. Pair this phone as a personal remote, then open the remote from that player again.", playerId, playerName, mode)
            halt()
            return START_NOT_STICKY
        }
        running = this
        if (mode == "game") gamepad.activate(descriptor) else loadKeys()
        client?.start()
        return START_NOT_STICKY
    }

    private fun status(value: HardwareRemoteStatus) {
        latest = value
        // Game input is only accepted while the player's game page is connected.
        if (value.mode == "game") gamepad.setReady(value.phase == "active")
        // The client stops itself when the pairing is revoked or the screen refuses; the service
        // then ends too. A stop this service asked for has already cleared client.
        if (value.phase == "stopped" && client != null) halt()
    }

    private fun loadKeys() = keys.activate(descriptor, RemoteButtonBindings.overrides(RemoteBindingStore(this, descriptor).load()))

    /** A key from the accessibility service; true when it belongs to this remote and is consumed. */
    fun key(input: HardwareKeyInput): Boolean {
        val client = client ?: return false
        val now = SystemClock.uptimeMillis()
        if (mode == "game") {
            val consumed = gamepad.key(input, now)
            if (consumed) client.sendGameState(gamepad.frame())
            return consumed
        }
        val decision = keys.handle(input, now)
        val queued = decision.key?.let(client::send)
        buttonTest.record(input, decision, queued, now)
        return decision.consumed
    }

    fun motion(selected: String, external: Boolean, virtual: Boolean, hatX: Float, hatY: Float, x: Float, y: Float) =
        gameMotion { gamepad.motion(selected, external, virtual, hatX, hatY, x, y) }

    fun clearMotion() = gameMotion { gamepad.clearMotion() }

    // Motion changes only a running game session, and the web app gets the new frame.
    private inline fun gameMotion(change: () -> Unit) {
        val client = client ?: return
        if (mode != "game") return
        change()
        client.sendGameState(gamepad.frame())
    }

    fun startButtonTest() {
        if (mode == "browser") buttonTest.start(descriptor, SystemClock.uptimeMillis())
    }

    private fun foreground(playerName: String) {
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(NotificationChannel(CHANNEL, "Hardware remote", NotificationManager.IMPORTANCE_LOW))
        val stop = PendingIntent.getService(this, 0, Intent(this, HardwareRemoteService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_daldatro)
            .setContentTitle("Hardware remote")
            .setContentText("Your remote controls $playerName.")
            .setOngoing(true)
            .addAction(R.drawable.ic_daldatro, "Stop", stop)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        else startForeground(NOTIFICATION, notification)
    }

    /** Stops the client (which releases game controls), the key filters and the button test. */
    private fun halt() {
        client?.let { client = null; it.stop() }
        keys.stop(); gamepad.stop(); buttonTest.stop(); buttonTest.clear()
        if (running === this) running = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        halt()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "hardware_remote"
        private const val NOTIFICATION = 6
        const val ACTION_STOP = "xyz.daldatro.companion.STOP_HARDWARE_REMOTE"
        const val EXTRA_PLAYER_ID = "player_id"
        const val EXTRA_PLAYER_NAME = "player_name"
        const val EXTRA_DESCRIPTOR = "device_descriptor"
        const val EXTRA_MODE = "mode"

        @Volatile var running: HardwareRemoteService? = null
            private set
        @Volatile var latest: HardwareRemoteStatus? = null
            private set

        fun intent(context: Context, playerId: String, playerName: String, descriptor: String, mode: String): Intent =
            Intent(context, HardwareRemoteService::class.java).putExtra(EXTRA_PLAYER_ID, playerId)
                .putExtra(EXTRA_PLAYER_NAME, playerName).putExtra(EXTRA_DESCRIPTOR, descriptor).putExtra(EXTRA_MODE, mode)

        fun stop() = running?.halt()

        // Saved mappings apply at once when they belong to the remote in use.
        fun reloadBindings(context: Context, descriptor: String) {
            val service = running ?: return
            if (service.descriptor == descriptor && service.mode == "browser") service.loadKeys()
        }
    }
}
