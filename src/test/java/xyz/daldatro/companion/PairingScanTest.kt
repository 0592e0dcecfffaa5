/*
 * Runs scanPairing end to end. The page's message makes MainActivity start ScannerActivity for a
 * result, and the test builds that scanner from the started intent. It then feeds a QR code
 * through the camera's preview callback and hands the scanner's result back to MainActivity, whose
 * answer is read from the WebView. Cancel and a refused camera permission are covered the same
 * way, each under its own requestId.
 */
package xyz.daldatro.companion

import android.Manifest
import android.hardware.Camera
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J5: the page's scanPairing opens the scanner; a QR code in the camera's frames comes back as the code. */
@RunWith(RobolectricTestRunner::class)
class PairingScanTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = main.page()

    private fun open(id: String): ScannerActivity {
        web.post("""{"type":"scanPairing","requestId":"$id"}""")
        // nextStartedActivityForResult consumes the started intent, so each open pairs with
        // exactly one scanPairing post.
        return Robolectric.buildActivity(ScannerActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
    }

    // A 640x480 NV21 preview frame (the camera's default size) showing a QR code of the text.
    private fun show(scanner: ScannerActivity, text: String) {
        val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480)
        // camera is a private field of ScannerActivity, read by reflection so its shadow can call
        // the preview callback directly.
        val camera = ScannerActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(scanner)
        // The Y plane takes the first 640*480 bytes, column it % 640 and row it / 640. A light
        // module gets -1 (0xFF, full brightness) and a dark one 0. The remaining half-size chroma
        // part, up to 460800 bytes, is all 0.
        shadowOf(camera as Camera).invokePreviewCallback(ByteArray(640 * 480 * 3 / 2) { if (it < 640 * 480 && !qr[it % 640, it / 640]) -1 else 0 })
    }

    private fun answer(scanner: ScannerActivity): String {
        // Delivers the scanner's result code and intent to MainActivity as if the scanner had
        // returned, which makes MainActivity evaluate its answer.
        shadowOf(main).receiveResult(scanner.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        return web.lastEvaluatedJavascript
    }

    @Test
    fun scanPairing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val scanner = open("r1")
        show(scanner, "https://other.example/remote?pair=123456")
        // A code for another origin keeps the scanner open and shows the rejection text exactly
        // once.
        val said = ArrayList<View>().also { scanner.window.decorView.findViewsWithText(it, "not a Daldatro pairing code", View.FIND_VIEWS_WITH_TEXT) }
        assertFalse(scanner.isFinishing)
        assertEquals(1, said.size)
        show(scanner, "https://origin.example/remote?pair=123456")
        assertTrue(scanner.isFinishing)
        assertTrue(answer(scanner).contains(""""code":"123456","requestId":"r1""""))

        val cancelled = open("r2")
        ArrayList<View>().also { cancelled.window.decorView.findViewsWithText(it, "Cancel", View.FIND_VIEWS_WITH_TEXT) }[0].performClick()
        // A cancelled scan answers with only requestId and type, without a code.
        assertEquals("""window.daldatroNativeAnswer({"requestId":"r2","type":"scanPairing"})""", answer(cancelled))

        // Without the camera permission the scanner records the ask; a refusal answers without a code.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val refused = open("r3")
        assertTrue(refused.getSharedPreferences("native_setup", 0).getBoolean(SetupState.askedKey(Manifest.permission.CAMERA), false))
        // -1 is PackageManager.PERMISSION_DENIED, passed as the user's refusal of the camera
        // request.
        refused.onRequestPermissionsResult(shadowOf(refused).lastRequestedPermission.requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        assertTrue(refused.isFinishing)
        assertTrue(answer(refused).endsWith("""({"requestId":"r3","type":"scanPairing"})"""))
    }
}
