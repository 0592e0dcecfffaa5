package xyz.daldatro.companion

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hosts the Daldatro web app. The page calls DaldatroNative.postMessage with a JSON request; every
 * answer comes back as one JSON object with requestId and type, through window.daldatroNativeAnswer.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var web: WebView
    private lateinit var updater: CompanionUpdater
    // The scanPairing request waiting for the scanner; its answer carries the code, or none when cancelled.
    private var pairing: NativeBridgeRequest? = null
    private val scanner = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        pairing?.let { answer(it, JSONObject().putOpt("code", result.data?.getStringExtra(ScannerActivity.EXTRA_CODE))) }
        pairing = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.app_name)
        updater = ViewModelProvider(this)[CompanionUpdaterViewModel::class.java].updater
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        // The origin's redirects and the page's own links stay in this WebView.
        web.webViewClient = WebViewClient()
        web.addJavascriptInterface(Bridge(), BRIDGE)
        setContentView(web)
        web.loadUrl(BuildConfig.DALDATRO_ORIGIN)
        // A recreation (rotation) keeps the launching intent; it was handled the first time.
        if (savedInstanceState == null) receiveShared(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receiveShared(intent)
    }

    private inner class Bridge {
        @JavascriptInterface
        fun postMessage(raw: String?) {
            val request = NativeBridgeProtocol.parse(raw) ?: return
            runOnUiThread { handle(request) }
        }
    }

    private fun handle(request: NativeBridgeRequest) {
        when (request.type) {
            "capabilities" -> answer(request, JSONObject()
                .put("versionName", BuildConfig.VERSION_NAME)
                .put("versionCode", BuildConfig.VERSION_CODE)
                .put("types", JSONArray(HANDLED)))
            "getSetupStatus" -> answer(request, NativeCapabilityReader.snapshot(this).let {
                JSONObject().put("camera", it.camera.name).put("audio", it.audio.name)
                    .put("notifications", it.notifications.name).put("touch", it.touch.name)
                    .put("updates", it.updates.name).put("completedVersion", it.completedVersion)
            })
            "openPermissionSettings" -> startActivity(SetupActivity.settingsIntent(this, request.capability))
            "openSetup" -> startActivity(Intent(this, SetupActivity::class.java))
            "scanPairing" -> {
                pairing = request
                scanner.launch(Intent(this, ScannerActivity::class.java))
            }
            "checkForUpdates" -> updater.check { answer(request, it.json()) }
            "getUpdateStatus" -> answer(request, updater.currentStatus().json())
            "downloadUpdate" -> updater.download { answer(request, it.json()) }
            "cancelUpdate" -> {
                updater.cancel()
                answer(request, updater.currentStatus().json())
            }
            "installUpdate" -> updater.prepareInstall { status ->
                answer(request, status.json())
                if (status.state == "install_ready") runOnUiThread {
                    updater.launchInstaller()?.let { answer(request, status.copy(state = "error", message = it).json()) }
                }
            }
            // The parser lets this type through unchecked: its requestId is the enrollment code.
            "castEnrollment" -> startActivity(Intent(this, CastActivity::class.java).putExtra(CastActivity.EXTRA_ENROLLMENT, request.requestId))
            "openHardwareRemote" -> startActivity(Intent(this, HardwareRemoteActivity::class.java)
                .putExtra(HardwareRemoteActivity.EXTRA_PLAYER_ID, request.playerId).putExtra(HardwareRemoteActivity.EXTRA_PLAYER_NAME, request.playerName))
            "getHardwareRemoteStatus" -> answer(request, remoteStatus())
            "stopHardwareRemote" -> {
                HardwareRemoteService.stop()
                answer(request, remoteStatus())
            }
        }
    }

    private fun receiveShared(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND || intent.type != "text/plain") return
        val link = SharedUrl.supported(intent.getStringExtra(Intent.EXTRA_TEXT))
        if (link == null) {
            Toast.makeText(this, "This link is not supported.", Toast.LENGTH_LONG).show()
        } else {
            answer(NativeBridgeRequest("sharedUrl", ""), JSONObject().put("url", link))
        }
    }

    private fun answer(request: NativeBridgeRequest, payload: JSONObject) {
        val message = payload.put("requestId", request.requestId).put("type", request.type)
        runOnUiThread { web.evaluateJavascript("window.$ANSWER($message)", null) }
    }

    // The running service's latest status; a stopped one when none has run.
    private fun remoteStatus() = (HardwareRemoteService.latest ?: HardwareRemoteStatus("stopped", "Hardware remote is off.", "", "")).let {
        JSONObject().put("phase", it.phase).put("message", it.message).put("playerId", it.playerId)
            .put("playerName", it.playerName).put("mode", it.mode)
    }

    private fun UpdateStatus.json() = JSONObject()
        .put("state", state)
        .put("message", message)
        .put("installedVersion", installedVersion)
        .put("available", available?.json() ?: JSONObject.NULL)
        .put("downloaded", downloaded?.json() ?: JSONObject.NULL)
        .put("downloadedBytes", downloadedBytes)

    private fun UpdateManifest.json() = JSONObject()
        .put("versionCode", versionCode)
        .put("versionName", versionName)
        .put("sizeBytes", sizeBytes)
        .put("publishedAt", publishedAt)
        .put("releaseNotes", releaseNotes)
        .put("channel", channel)

    companion object {
        const val BRIDGE = "DaldatroNative"
        const val ANSWER = "daldatroNativeAnswer"
        private val HANDLED = listOf(
            "capabilities", "getSetupStatus", "openPermissionSettings", "openSetup", "checkForUpdates",
            "getUpdateStatus", "downloadUpdate", "cancelUpdate", "installUpdate", "castEnrollment",
            "scanPairing", "openHardwareRemote", "getHardwareRemoteStatus", "stopHardwareRemote",
        )
    }
}
