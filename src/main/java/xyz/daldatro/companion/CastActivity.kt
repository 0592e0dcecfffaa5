/*
 * Exchanges a pairing code from the launching intent for a receiver token, route and display name
 * over an HTTP POST, then walks the user through audio permission, notification permission and
 * Android's screen-capture consent before starting CastService with the chosen options. The
 * network exchange runs as a background future kept in a process-wide map, so activities holding
 * the same code reuse one exchange; its result is applied on the UI thread. Service status arrives
 * through a non-exported broadcast or is read from CastService's static current fields.
 * renderServiceState then switches the screen between pre-cast options and in-cast controls.
 * Credentials and options are saved in instance state, so a recreated activity skips enrollment.
 */
package xyz.daldatro.companion

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class CastActivity : AppCompatActivity() {
    /**
     * Carries the exchange result from the worker thread to the UI thread; token and route are
     * each at least 20 characters long, because the exchange rejects anything shorter.
     */
    private data class EnrollmentResult(val token: String, val route: String, val targetName: String)

    /**
     * Token and route stay empty until enrollment succeeds or saved state restores them, and Start
     * is only enabled while both are non-empty.
     */
    private var token = ""
    private var route = ""
    /**
     * Replaced by the enrollment result, by saved state or by CastService.currentTargetName, and
     * used in the pill labels for the waiting and live states.
     */
    private var targetName = "Daldatro screen"
    private lateinit var target: TextView
    private lateinit var statePill: TextView
    private lateinit var status: TextView
    private lateinit var start: Button
    private lateinit var stop: Button
    private lateinit var quality: Spinner
    private lateinit var audio: CheckBox
    private lateinit var microphone: CheckBox
    private lateinit var touch: CheckBox
    private lateinit var preflight: LinearLayout
    private lateinit var activeControls: LinearLayout
    private lateinit var blank: Button
    private lateinit var muteAudio: Button
    /**
     * Set only after registerReceiver returns, so onDestroy never unregisters a receiver that was
     * not registered.
     */
    private var stateReceiverRegistered = false
    /**
     * True only while a notification request launched by requestNotificationThenProjection is
     * pending; the notification callback moves on to projection only in that case.
     */
    private var permissionSequenceActive = false
    /**
     * Records whether the last rendered state was an active one; a change from active to inactive
     * clears the microphone and screen-control choices. Saved across recreation.
     */
    private var hadActiveSession = false

    /**
     * Each extra falls back to the matching CastService static value when it is missing or the
     * intent is null.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            renderServiceState(
                intent?.getStringExtra("state") ?: CastService.currentState,
                intent?.getStringExtra("message") ?: CastService.currentMessage,
                intent?.getBooleanExtra("private", CastService.currentPrivate) ?: CastService.currentPrivate,
                intent?.getBooleanExtra("audio_muted", CastService.currentAudioMuted) ?: CastService.currentAudioMuted,
            )
        }
    }

    /**
     * When the user approves, passes the consent code and data, the enrollment values and the
     * chosen options to CastService in a foreground START_CAST intent. When the user cancels,
     * re-enables Start only if enrollment values are present.
     */
    private val projectionConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            ContextCompat.startForegroundService(this, Intent(this, CastService::class.java).apply {
                action = "xyz.daldatro.companion.START_CAST"
                putExtra("result_code", result.resultCode)
                putExtra("result_data", result.data)
                putExtra("token", token)
                putExtra("route", route)
                putExtra("target_name", targetName)
                putExtra("origin", "https://companion-host.example")
                putExtra("quality", quality.selectedItemPosition)
                putExtra("audio", audio.isChecked)
                putExtra("microphone", microphone.isChecked)
                // Screen control is sent as off whenever the accessibility service is not enabled
                // at this moment, even if the box is ticked.
                putExtra("touch", touch.isChecked && accessibilityEnabled())
                // Full-display capture is only requested on Android 14+ with screen control on.
                putExtra("full_display_requested", touch.isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            })
            // Renders the connecting state at once, before any broadcast arrives; this marks the
            // session active and hides the pre-cast options.
            renderServiceState("connecting", "Starting cast. Keep this screen open for status, or open another app after the receiver accepts.", false, false)
        } else {
            status.text = "Screen sharing was cancelled. Android requires fresh approval for every cast."
            setPill("Cancelled", NativeUi.muted)
            start.isEnabled = token.isNotEmpty() && route.isNotEmpty()
        }
    }


    /**
     * A denial unchecks both App audio and Microphone, since both need RECORD_AUDIO. The chain
     * still continues to the notification step, so a video-only cast can go ahead.
     */
    private val microphonePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            audio.isChecked = false
            microphone.isChecked = false
            status.text = "Audio permission was denied. Video can still be shared; app audio and microphone are off."
        }
        requestNotificationThenProjection()
    }
    /**
     * A denial only shows a toast and does not stop the cast. The flag is cleared before
     * projection is requested, so a stray callback cannot launch a second consent screen.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) Toast.makeText(this, "Enable notifications to keep the always-visible Stop control available.", Toast.LENGTH_LONG).show()
        if (permissionSequenceActive) {
            permissionSequenceActive = false
            requestProjection()
        }
    }

    /**
     * Views are built first because renderTarget and renderServiceState write to the lateinit
     * views. Then state is restored or enrollment starts, the receiver is registered, and the
     * screen syncs with any running service.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Cast phone"
        val body = NativeUi.page(this)
        val hero = NativeUi.column(this, 12)
        val choices = NativeUi.column(this, 16)
        hero.addView(CompanionArtwork(this, true))
        hero.addView(
            NativeUi.heading(this, "A bigger view.\nStill your phone.", 28f),
        )
        target = NativeUi.body(this, "Selected screen · Daldatro screen")
        hero.addView(target)
        statePill = NativeUi.body(this, "Preparing", NativeUi.focus).apply {
            setPadding(
                NativeUi.dp(this@CastActivity, 12),
                NativeUi.dp(this@CastActivity, 8),
                NativeUi.dp(this@CastActivity, 12),
                NativeUi.dp(this@CastActivity, 8),
            )
            background = NativeUi.surface(this@CastActivity, NativeUi.elevated, 24)
        }
        hero.addView(statePill)
        status = NativeUi.body(this, "Connecting this app to your selected screen…", NativeUi.text).also {
            it.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        hero.addView(status)
        preflight = NativeUi.column(this, 12)
        choices.addView(preflight)
        preflight.addView(NativeUi.eyebrow(this, "Before you share"))
        preflight.addView(
            NativeUi.body(this, "You choose what to share in Android's next screen. Nothing starts until you approve."),
        )
        // The selected index (0, 1 or 2), not the label, is sent as the quality extra and saved,
        // so reordering this list changes what the service receives.
        val qualityOptions = listOf("Balanced · 720p / 30 fps", "Low data · 480p / 15 fps", "Text · 1080p / 15 fps")
        preflight.addView(NativeUi.body(this, "Streaming quality", NativeUi.text))
        quality = NativeUi.selector(this, qualityOptions).also {
            it.contentDescription = "Streaming quality"
        }
        preflight.addView(quality, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        val options = NativeUi.column(this, 8)
        audio = CheckBox(this).apply {
            text = "App audio"
            setTextColor(NativeUi.text)
            minHeight = NativeUi.dp(this@CastActivity, 52)
            options.addView(this)
        }
        microphone = CheckBox(this).apply {
            text = "Microphone"
            setTextColor(NativeUi.text)
            minHeight = NativeUi.dp(this@CastActivity, 52)
            options.addView(this)
        }
        touch = CheckBox(this).apply {
            text = "Allow screen control for this cast"
            setTextColor(NativeUi.text)
            minHeight = NativeUi.dp(this@CastActivity, 52)
            options.addView(this)
        }
        options.addView(NativeUi.body(this, "When enabled, the accepted screen can tap and swipe only during this full-screen cast. Privacy or Stop disables control."))
        options.addView(
            NativeUi.button(this, "Touch control settings") {
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            },
        )
        val summary = NativeUi.body(this, "Video only · Microphone off · Screen control off")
        // Rebuilds the whole summary from all three boxes. It runs on every checked change,
        // including changes made in code during restore.
        fun summarize() {
            summary.text = "${if (audio.isChecked) "App audio on" else "App audio off"} · ${if (microphone.isChecked) "Microphone on" else "Microphone off"} · ${if (touch.isChecked) "Screen control on" else "Screen control off"}"
        }
        listOf(audio, microphone, touch).forEach { it.setOnCheckedChangeListener { _, _ -> summarize() } }
        preflight.addView(summary)
        // The last argument is true only when saved state holds a checked audio, microphone or
        // touch option; on a fresh launch it is false.
        preflight.addView(
            NativeUi.disclosure(
                this,
                "audio & screen control",
                options,
                listOf("audio", "microphone", "touch").any { savedInstanceState?.getBoolean(it, false) == true },
            ),
        )
        // The flow is: guards, then RECORD_AUDIO if either audio box is checked and not yet
        // granted, then notifications, then capture consent. Start disables itself here, so a
        // second tap cannot launch a parallel chain.
        start = NativeUi.button(this, "Start casting", outlined = true) {
            if (token.isEmpty() || route.isEmpty()) return@button
            if (touch.isChecked && !accessibilityEnabled()) {
                Toast.makeText(this, "Enable the Daldatro accessibility service first, or turn screen control off.", Toast.LENGTH_LONG).show()
                return@button
            }
            start.isEnabled = false
            if (microphone.isChecked || audio.isChecked) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // Records in the native_setup preferences, under SetupState's key, that this
                    // permission has been asked, before the request is launched.
                    getSharedPreferences("native_setup", MODE_PRIVATE).edit().putBoolean(SetupState.askedKey(Manifest.permission.RECORD_AUDIO), true).apply()
                    microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                    return@button
                }
            }
            requestNotificationThenProjection()
        }
        // Stays disabled until enrollment succeeds or saved credentials are restored.
        start.isEnabled = false
        // Hidden until renderServiceState sees an active state; the three buttons inside it only
        // send actions to CastService, and renderServiceState sets whether they are enabled.
        activeControls = NativeUi.column(this, 12).apply { visibility = View.GONE }
        choices.addView(activeControls)
        activeControls.addView(NativeUi.heading(this, "Casting controls", 20f))
        blank = NativeUi.button(this, "Hide screen & mute", outlined = true) {
            startService(Intent(this, CastService::class.java).setAction("xyz.daldatro.companion.TOGGLE_PRIVACY"))
        }.also { it.isEnabled = false }
        activeControls.addView(blank)
        muteAudio = NativeUi.button(this, "Mute audio") {
            startService(Intent(this, CastService::class.java).setAction("xyz.daldatro.companion.TOGGLE_CAST_AUDIO"))
        }.also { it.isEnabled = false }
        activeControls.addView(muteAudio)
        stop = NativeUi.button(this, "Stop casting", outlined = true) {
            startService(Intent(this, CastService::class.java).setAction("xyz.daldatro.companion.STOP_CAST"))
        }.also { it.isEnabled = false; it.visibility = View.GONE }
        body.addView(
            NativeUi.twoPane(this, hero, choices),
        )
        val bottom = NativeUi.column(this, 8).also { it.addView(start); it.addView(stop) }
        setContentView(
            NativeUi.screen(this, "Share your screen", body, bottom) { finish() },
        )
        // On a fresh launch savedInstanceState is null, so the values become empty strings and the
        // else branch below starts enrollment.
        token = savedInstanceState?.getString("token").orEmpty()
        route = savedInstanceState?.getString("route").orEmpty()
        // A blank saved name falls back to the service's current target name.
        targetName = savedInstanceState?.getString("target_name").orEmpty().ifBlank { CastService.currentTargetName }
        hadActiveSession = savedInstanceState?.getBoolean("options_belong_to_active_session", false) == true
        renderTarget()
        if (token.isNotEmpty() && route.isNotEmpty()) {
            start.isEnabled = true
            status.text = "Ready. Choose what to share in Android’s next screen."
            setPill("Ready", NativeUi.success)
            quality.setSelection(savedInstanceState?.getInt("quality", 0) ?: 0)
            audio.isChecked = savedInstanceState?.getBoolean("audio", false) ?: false
            microphone.isChecked = savedInstanceState?.getBoolean("microphone", false) ?: false
            touch.isChecked = savedInstanceState?.getBoolean("touch", false) ?: false
            // If the service is no longer in an active state, the restored microphone and
            // screen-control choices are cleared. App audio and quality are kept.
            if (hadActiveSession && CastService.currentState !in setOf("connecting", "waiting", "live", "reconnecting")) {
                // The session these options belonged to has ended; clear microphone and screen control.
                microphone.isChecked = false
                touch.isChecked = false
                hadActiveSession = false
            }
        } else {
            // A missing extra becomes an empty string, which fails the code pattern and shows the
            // pairing-needed message.
            enroll(intent.getStringExtra(EXTRA_ENROLLMENT).orEmpty())
        }

        // Registered as not exported, so only broadcasts from inside this app reach the receiver.
        ContextCompat.registerReceiver(
            this,
            stateReceiver,
            IntentFilter("xyz.daldatro.companion.CAST_STATE"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        stateReceiverRegistered = true

        // Any state other than stopped means the service holds a session, so its target name and
        // state replace what was just restored. A later enrollment result can still overwrite the
        // name.
        if (CastService.currentState != "stopped") {
            targetName = CastService.currentTargetName
            renderTarget()
            renderServiceState(
                CastService.currentState,
                CastService.currentMessage,
                CastService.currentPrivate,
                CastService.currentAudioMuted,
            )
        }
    }

    /**
     * Validates the code, purges expired entries, enforces the cap, then joins or starts the
     * shared exchange; Start stays disabled on every failure path.
     */
    private fun enroll(code: String) {
        start.isEnabled = false
        // Requires exactly 32 characters drawn from letters, digits, underscore and hyphen.
        if (!CAST_CODE_PATTERN.matches(code)) {
            status.text = "Return to the remote and tap Cast phone to connect this screen. The previous request is missing or expired."
            setPill("Pairing needed", NativeUi.muted)
            return
        }
        val now = System.currentTimeMillis()
        // With a lifetime of 300,000 ms, an entry created at t = 1,000 is removed by any call made
        // after t = 301,000. Finished entries stay until then, so a repeat of the same code within
        // that time reuses the finished result or failure.
        pendingEnrollments.entries.removeIf { now - it.value.createdAt > CODE_LIFETIME_MS }
        // The cap is checked before the map lookup, so with 8 live entries even a code already in
        // the map is refused.
        if (pendingEnrollments.size >= MAX_PENDING_ENROLLMENTS) {
            status.text = "Too many pending cast requests. Close old cast screens and try again."
            setPill("Ready to retry", NativeUi.muted)
            return
        }
        // Requests for the same code share one in-flight exchange.
        val pending = pendingEnrollments.computeIfAbsent(code) {
            // supplyAsync runs the blocking execute call on the common ForkJoinPool, off the UI
            // thread.
            val future = CompletableFuture.supplyAsync {
                val payload = JSONObject().put("code", code).toString()
                val request = Request.Builder()
                    .url("https://companion-host.example/api/cast/enroll")
                    .post(payload.toRequestBody("application/json".toMediaType()))
                    .build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) error("Enrollment rejected (${response.code})")
                    val result = JSONObject(response.body?.string().orEmpty())
                    val receiverToken = result.optString("token")
                    val receiverRoute = result.optString("route")
                    // Display label only: control characters stripped, trimmed and capped at 64 chars.
                    val displayName = result.optJSONObject("grant")
                        ?.optString("targetName")
                        .orEmpty()
                        .replace(CONTROL_CHARS, "")
                        .trim()
                        .take(64)
                        .ifEmpty { "Daldatro screen" }
                    // Both values must be at least 20 characters long; optString returns an empty
                    // string for a missing key, so a missing field fails here too.
                    if (receiverToken.length < 20 || receiverRoute.length < 20) error("Invalid enrollment response")
                    EnrollmentResult(receiverToken, receiverRoute, displayName)
                }
            }
            // createdAt is the time of the first request for this code, and expiry is measured
            // from it.
            PendingEnrollment(future, now)
        }.future
        // whenComplete can run on the worker thread, or at once on this thread if the future is
        // already done. runOnUiThread moves the view updates to the main thread, and the finishing
        // or destroyed check skips updates for an activity that has gone away.
        pending.whenComplete { result, error ->
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (error == null && result != null) {
                    token = result.token
                    route = result.route
                    targetName = result.targetName
                    renderTarget()
                    start.isEnabled = true
                    status.text = "Ready. Choose what to share in Android’s next screen."
                    setPill("Ready", NativeUi.success)
                } else {
                    // Start stays disabled from the top of enroll, so the user has to bring a
                    // fresh code.
                    status.text = "Unable to enroll this cast. Return to the remote and create a fresh request."
                    setPill("Ready to retry", NativeUi.muted)
                }
            }
        }
    }

    /**
     * touch.isChecked is read again here, so this choice matches the full_display_requested extra
     * computed in the consent callback.
     */
    private fun requestProjection() {
        // On Android 14+, screen control asks for a capture of the whole default display.
        val manager = getSystemService(MediaProjectionManager::class.java)
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && touch.isChecked) {
            manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        } else {
            manager.createScreenCaptureIntent()
        }
        projectionConsent.launch(intent)
    }

    /**
     * Before API 33, notification permission is not a runtime permission, so the flow goes
     * straight to capture consent.
     */
    private fun requestNotificationThenProjection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            getSharedPreferences("native_setup", MODE_PRIVATE).edit().putBoolean(SetupState.askedKey(Manifest.permission.POST_NOTIFICATIONS), true).apply()
            permissionSequenceActive = true
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            permissionSequenceActive = false
            requestProjection()
        }
    }
    /**
     * Active means connecting, waiting, live or reconnecting. For example, live with private true
     * enables the privacy button labelled "Show screen & restore audio" and disables Mute audio;
     * unknown states are labelled Connecting.
     */
    private fun renderServiceState(stateValue: String, message: String, privateValue: Boolean, audioMutedValue: Boolean) {
        status.text = message
        val active = stateValue in setOf("connecting", "waiting", "live", "reconnecting")
        if (hadActiveSession && !active) {
            // A session just ended: clear microphone and screen control choices.
            microphone.isChecked = false
            touch.isChecked = false
        }
        hadActiveSession = active
        val label = when (stateValue) {
            "stopped" -> "Stopped"
            "reconnecting" -> "Reconnecting"
            "live" -> "Live on $targetName"
            "error" -> "Ready to retry"
            "waiting" -> "Waiting for $targetName"
            else -> "Connecting"
        }
        // Live is shown in the success color, error in a light red, and every other state in the
        // focus color.
        setPill(label, if (stateValue == "live") NativeUi.success else if (stateValue == "error") Color.rgb(255, 170, 170) else NativeUi.focus)
        preflight.visibility = if (active) View.GONE else View.VISIBLE
        activeControls.visibility = if (active) View.VISIBLE else View.GONE
        // Start needs both an inactive state and enrollment values, so an ended session can be
        // retried without pairing again.
        start.isEnabled = !active && token.isNotEmpty() && route.isNotEmpty()
        start.visibility = if (active) View.GONE else View.VISIBLE
        stop.visibility = if (active) View.VISIBLE else View.GONE
        blank.isEnabled = stateValue == "live"
        blank.text = if (privateValue) "Show screen & restore audio" else "Hide screen & mute"
        // When live, Mute audio depends on CastService.currentHasAudio and on privacy being off.
        muteAudio.isEnabled = stateValue == "live" && !privateValue && if (active) CastService.currentHasAudio else (audio.isChecked || microphone.isChecked)
        muteAudio.text = if (audioMutedValue) "Restore selected audio" else "Mute audio"
        stop.isEnabled = active
    }
    private fun setPill(value: String, color: Int) {
        statePill.text = value
        statePill.setTextColor(color)
    }

    private fun renderTarget() {
        target.text = "Selected screen · $targetName"
    }

    /**
     * ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of package/class component names. A
     * null setting becomes empty and yields false; matching ignores case.
     */
    private fun accessibilityEnabled(): Boolean {
        val expected = "$packageName/${DaldatroAccessibilityService::class.java.name}"
        val enabled = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ).orEmpty()
        return enabled.split(':').any { it.equals(expected, ignoreCase = true) }
    }


    /**
     * Saves everything onCreate reads back, including whether the options belong to an active
     * session, so a recreated activity can clear them if that session has ended.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("token", token)
        outState.putString("route", route)
        outState.putString("target_name", targetName)
        outState.putInt("quality", quality.selectedItemPosition)
        outState.putBoolean("audio", audio.isChecked)
        outState.putBoolean("microphone", microphone.isChecked)
        outState.putBoolean("touch", touch.isChecked)
        outState.putBoolean("options_belong_to_active_session", hadActiveSession)
        super.onSaveInstanceState(outState)
    }
    /**
     * Unregisters only when registration completed, so a receiver that was never registered is not
     * unregistered.
     */
    override fun onDestroy() {
        if (stateReceiverRegistered) unregisterReceiver(stateReceiver)
        super.onDestroy()
    }

    /**
     * These members are shared by every CastActivity instance in the process.
     */
    companion object {
        private data class PendingEnrollment(val future: CompletableFuture<EnrollmentResult>, val createdAt: Long)

        const val EXTRA_ENROLLMENT = "cast_enrollment"
        /**
         * Five minutes, in milliseconds: 5 × 60 × 1000 = 300,000.
         */
        private const val CODE_LIFETIME_MS = 5 * 60 * 1000L
        private const val MAX_PENDING_ENROLLMENTS = 8
        private val CAST_CODE_PATTERN = Regex("[A-Za-z0-9_-]{32}")
        private val CONTROL_CHARS = Regex("[\\p{Cc}]")
        /**
         * One client is shared by all enrollments, with a 12-second connect timeout and a
         * 15-second read timeout.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
        /**
         * Keyed by pairing code; concurrent so that UI-thread calls can purge and insert safely
         * while futures finish on worker threads.
         */
        private val pendingEnrollments = ConcurrentHashMap<String, PendingEnrollment>()
    }
}
