package xyz.daldatro.companion

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Paint
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlin.math.min

private class ScannerOverlay(context: Context) : View(context) {
    private val shade = Paint().apply { color = 0x88000000.toInt() }
    private val frame = Paint().apply { color = NativeUi.focus; style = Paint.Style.STROKE; strokeWidth = NativeUi.dp(context, 3).toFloat() }
    override fun onDraw(canvas: Canvas) {
        // The square is 72% of width capped at 45% of height; at 1000x2000 the side is 720, left
        // 140 and top 520.
        val side = min(width * 0.72f, height * 0.45f)
        val left = (width - side) / 2f
        val top = (height - side) / 2f - height * 0.06f
        // Four rectangles shade around the square without overlapping, leaving its window clear.
        canvas.drawRect(0f, 0f, width.toFloat(), top, shade)
        canvas.drawRect(0f, top, left, top + side, shade)
        canvas.drawRect(left + side, top, width.toFloat(), top + side, shade)
        canvas.drawRect(0f, top + side, width.toFloat(), height.toFloat(), shade)
        canvas.drawRoundRect(left, top, left + side, top + side, NativeUi.dp(context, 16).toFloat(), NativeUi.dp(context, 16).toFloat(), frame)
    }
}

/**
 * The pairing scanner that the bridge's scanPairing opens for a result: the camera preview with
 * ScannerOverlay over it. Each preview frame is decoded as a QR code and its text checked by
 * PairingQrParser; the first six-digit code closes the screen as EXTRA_CODE. Back, Cancel and a
 * refused camera permission close it without a result.
 */
@Suppress("DEPRECATION") // android.hardware.Camera: its preview callback hands over the NV21 frames directly.
class ScannerActivity : AppCompatActivity(), Camera.PreviewCallback, SurfaceHolder.Callback {
    private var camera: Camera? = null
    private var surface: SurfaceHolder? = null
    private val reader = QRCodeReader()
    private lateinit var status: TextView
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openCamera() else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preview = FrameLayout(this).apply {
            minimumHeight = NativeUi.dp(this@ScannerActivity, 480)
            addView(SurfaceView(this@ScannerActivity).also { it.holder.addCallback(this@ScannerActivity) }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(ScannerOverlay(this@ScannerActivity), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        status = NativeUi.body(this, "Point the camera at the pairing code shown by Daldatro.", NativeUi.text).also {
            it.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        val bottom = NativeUi.column(this, 12).also {
            it.addView(status)
            it.addView(NativeUi.button(this, "Cancel", outlined = true) { finish() })
        }
        setContentView(NativeUi.screen(this, "Scan pairing code", preview, bottom) { finish() })
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Records in "native_setup" that this permission was asked, before the request is
            // launched.
            getSharedPreferences("native_setup", MODE_PRIVATE).edit().putBoolean(SetupState.askedKey(Manifest.permission.CAMERA), true).apply()
            permission.launch(Manifest.permission.CAMERA)
        }
    }

    // The camera is held only while the screen is in front; a grant delivered before onResume has
    // already opened it.
    override fun onResume() {
        super.onResume()
        if (camera == null && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openCamera()
    }

    override fun onPause() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        super.onPause()
    }

    private fun openCamera() {
        camera = Camera.open()?.also { it.setPreviewCallback(this) }
        if (camera == null) status.text = "This phone has no back camera to scan with."
        startPreview()
    }

    // The preview needs both the camera and the surface; whichever comes last starts it.
    private fun startPreview() {
        val holder = surface ?: return
        camera?.apply {
            setPreviewDisplay(holder)
            startPreview()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surface = holder
        startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surface = null
    }

    override fun onPreviewFrame(data: ByteArray, frameCamera: Camera) {
        // Frames already queued when a code was found are dropped.
        if (isFinishing) return
        val size = frameCamera.parameters.previewSize
        // NV21 starts with the full-size luminance plane, all a QR decoder needs.
        val frame = BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)))
        val text = try {
            reader.decode(frame).text
        } catch (e: ReaderException) {
            return
        } finally {
            reader.reset()
        }
        val code = PairingQrParser.parse(text, BuildConfig.DALDATRO_ORIGIN)
        if (code == null) {
            status.text = "This QR code is not a Daldatro pairing code. Scan the code shown by Daldatro."
            return
        }
        setResult(RESULT_OK, Intent().putExtra(EXTRA_CODE, code))
        finish()
    }

    companion object {
        const val EXTRA_CODE = "code"
    }
}
