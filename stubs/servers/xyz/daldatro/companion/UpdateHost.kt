package xyz.daldatro.companion

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import java.net.URI

/**
 * The update service's part of the stand-in servers: it serves the manifest that was published at
 * /downloads/companion-pilot.json, and the published APK at the manifest's apkPath (or apkUrl's path).
 */
object UpdateHost {
    @Volatile private var manifest: String? = null
    @Volatile private var apkPath: String? = null
    @Volatile private var apk = ByteArray(0)

    fun publish(manifestJson: String, apkBytes: ByteArray) {
        val json = JSONObject(manifestJson)
        apkPath = json.optString("apkPath").ifEmpty { runCatching { URI(json.optString("apkUrl")).rawPath }.getOrNull() }
        apk = apkBytes
        manifest = manifestJson
        StubServers.start()
    }

    fun withdraw() {
        manifest = null
        apkPath = null
    }

    fun dispatch(request: RecordedRequest): MockResponse = when {
        request.method != "GET" -> MockResponse().setResponseCode(405)
        request.path == "/downloads/companion-pilot.json" && manifest != null ->
            MockResponse().setHeader("Content-Type", "application/json").setBody(manifest!!)
        request.path == apkPath ->
            MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apk))
        else -> MockResponse().setResponseCode(404)
    }
}
