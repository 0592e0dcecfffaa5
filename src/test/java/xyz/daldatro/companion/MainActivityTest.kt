/*
 * Drives MainActivity under Robolectric through its page bridge. Each test posts JSON messages the
 * way the page would, then reads the answer MainActivity sent back by evaluating
 * window.daldatroNativeAnswer(...) in the WebView. answer parses only the most recently evaluated
 * script, so every check must directly follow the post it belongs to. Answers that arrive over
 * several looper turns, such as update checks and downloads, are stepped through with states until
 * a final state shows up.
 */
package xyz.daldatro.companion

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    /**
     * Shadow of the activity's WebView, taken by page(). It records the last loaded URL and the
     * last evaluated script, which are all the tests read back.
     */
    private lateinit var web: ShadowWebView

    @Before
    fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        web = activity.page()
    }

    private fun post(raw: String) {
        web.post(raw)
        // Idling runs the main-looper tasks queued by handling the message, so a synchronous
        // answer is already evaluated when post returns. Later answers need states.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Strips the call wrapper to leave its JSON argument. Gives null when nothing has been
     * evaluated yet, which is what the rejected-request check relies on.
     */
    private fun answer() = web.lastEvaluatedJavascript?.let { JSONObject(it.removePrefix("window.daldatroNativeAnswer(").removeSuffix(")")) }

    // Runs the main looper task by task until an answer in one of the final states arrives, collecting each state.
    private fun states(vararg final: String): List<String> {
        val seen = mutableListOf<String>()
        var last = web.lastEvaluatedJavascript
        // A wall-clock limit of 20 seconds keeps a missing final state from hanging the test. The
        // returned list then lacks the final state, and the caller's assertion fails instead.
        val deadline = System.currentTimeMillis() + 20_000
        while (seen.lastOrNull() !in final && System.currentTimeMillis() < deadline) {
            // When the looper is idle, sleeping 10 ms lets other threads post work. Otherwise
            // exactly one task runs, so each intermediate answer is seen before a later one
            // overwrites it.
            if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10) else shadowOf(Looper.getMainLooper()).runOneTask()
            // Only a changed script counts, and a state equal to the last one is not added again.
            // For example, answers checking, checking, available give [checking, available].
            if (web.lastEvaluatedJavascript != last) answer()!!.getString("state").let { if (it != seen.lastOrNull()) seen += it }
            last = web.lastEvaluatedJavascript
        }
        return seen
    }

    @Test
    fun startLoadsTheOriginAndAnswersCapabilities() {
        // At start the activity loads the origin set in BuildConfig.
        assertEquals(BuildConfig.DALDATRO_ORIGIN, web.lastLoadedUrl)
        post("""{"type":"capabilities","requestId":"c1"}""")
        val answer = answer()!!
        assertEquals("c1", answer.getString("requestId"))
        // 405000 is also the completedVersion recorded once setup is done, and the version the
        // update manifests below are compared with.
        assertEquals(405000, answer.getInt("versionCode"))
        assertTrue(answer.getJSONArray("types").toString().contains("getSetupStatus"))
    }

    @Test
    fun setupStatusAnswersTheSnapshotAndRejectedRequestsNothing() {
        // The first message is cut-off JSON and the second has a requestId containing a space.
        // Neither leads to any evaluated script.
        post("""{"type":"getSetupStatus",""")
        post("""{"type":"getSetupStatus","requestId":"bad id"}""")
        assertNull(web.lastEvaluatedJavascript)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Marking RECORD_AUDIO as asked without granting it turns audio into DENIED rather than
        // ACTION_NEEDED.
        app.getSharedPreferences("native_setup", 0).edit().putBoolean(SetupState.askedKey(Manifest.permission.RECORD_AUDIO), true).commit()
        post("""{"type":"getSetupStatus","requestId":"s1"}""")
        val answer = answer()!!
        assertEquals("READY", answer.getString("camera"))
        assertEquals("DENIED", answer.getString("audio"))
        assertEquals(0, answer.getInt("completedVersion"))
    }

    @Test
    fun permissionSettingsAndTheSetupScreen() {
        post("""{"type":"openPermissionSettings","requestId":"p1","capability":"touch"}""")
        // The touch capability's settings screen is the system accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        post("""{"type":"openSetup","requestId":"p2"}""")
        // SetupActivity is built from the intent MainActivity started. Its single Done button
        // finishes it and records 405000 as the completed version.
        val setup = Robolectric.buildActivity(SetupActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val done = ArrayList<android.view.View>().also { setup.window.decorView.findViewsWithText(it, "Done", android.view.View.FIND_VIEWS_WITH_TEXT) }
        done.single().performClick()
        assertTrue(setup.isFinishing)
        post("""{"type":"getSetupStatus","requestId":"s2"}""")
        assertEquals(405000, answer()!!.getInt("completedVersion"))
    }

    /**
     * Only versionCode and channel vary between calls. sizeBytes of 2048 matches the length of the
     * bytes published with the first manifest.
     */
    private fun manifest(versionCode: Int, channel: String = "pilot") = JSONObject()
        .put("versionCode", versionCode).put("versionName", "").put("packageName", app.packageName)
        .put("apkPath", "/downloads/Daldatro-Companion-next.apk").put("sha256", "").put("sizeBytes", 2048)
        .put("minSdk", 28).put("publishedAt", "2026-12-01T00:00:00Z").put("releaseNotes", "Fixes").put("channel", channel).toString()

    @Test
    fun updatesAgainstTheUpdateService() {
        UpdateHost.publish(manifest(405001), ByteArray(2048) { it.toByte() })
        post("""{"type":"checkForUpdates","requestId":"u1"}""")
        // 405001 is above the installed 405000, so the check passes through checking and ends in
        // available.
        assertEquals(listOf("checking", "available"), states("available", "error"))
        assertEquals(405001, answer()!!.getJSONObject("available").getInt("versionCode"))
        post("""{"type":"downloadUpdate","requestId":"u2"}""")
        // The download of the published bytes fails verification. getUpdateStatus then repeats the
        // error state under its own requestId.
        assertEquals(listOf("downloading", "error"), states("error", "ready"))
        assertEquals("Update couldn't be verified. Download it again or check for a newer update.", answer()!!.getString("message"))
        post("""{"type":"getUpdateStatus","requestId":"u3"}""")
        assertEquals("u3", answer()!!.getString("requestId"))
        assertEquals("error", answer()!!.getString("state"))

        UpdateHost.publish(manifest(405000), ByteArray(0))
        post("""{"type":"checkForUpdates","requestId":"u4"}""")
        // A manifest with the installed version gives current.
        assertEquals("current", states("current", "error").last())
        UpdateHost.publish(manifest(405002, "beta"), ByteArray(0))
        post("""{"type":"checkForUpdates","requestId":"u5"}""")
        // A higher version on the beta channel gives error instead of available, although 405002
        // is newer.
        assertEquals("error", states("available", "error").last())

        // A download whose version is now installed is deleted when the updater starts again, not only forgotten.
        val apk = java.io.File(activity.filesDir, "updates/Daldatro-Companion-.apk").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }
        // Records a verified manifest for the installed version 405000 together with the file
        // name. Merely constructing a CompanionUpdater must then delete that file.
        activity.getSharedPreferences("native_updates", 0).edit().putString("verified_manifest", manifest(405000)).putString("verified_file", apk.name).commit()
        CompanionUpdater(activity)
        assertFalse(apk.exists())
    }

    @Test
    fun sharedLinkIsNotSupportedAndCastEnrollmentHandsOnItsCode() {
        // A shared text link that the app doesn't handle shows one toast.
        val shared = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.com/watch?v=abc"),
        ).setup()
        assertEquals("This link is not supported.", ShadowToast.getTextOfLatestToast())
        // A rotation keeps the launching intent but shows no second toast.
        shared.recreate()
        assertEquals(1, ShadowToast.shownToastCount())

        // A 32-character code sent as castEnrollment's requestId reaches CastActivity unchanged,
        // as EXTRA_ENROLLMENT.
        val code = "a".repeat(32)
        post("""{"type":"castEnrollment","requestId":"$code"}""")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CastActivity::class.java.name, started.component!!.className)
        assertEquals(code, started.getStringExtra(CastActivity.EXTRA_ENROLLMENT))
    }
}
