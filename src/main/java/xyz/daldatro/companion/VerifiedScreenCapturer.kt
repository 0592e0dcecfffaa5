/*
 * Feeds a MediaProjection's screen into WebRTC as a VideoCapturer. startCapture mirrors the screen
 * into a virtual display that draws onto the SurfaceTextureHelper's surface, and a cadence gate
 * decides which frames reach the observer. Size changes arrive from a DisplayListener before
 * Android 14, or from onCapturedContentResize on 14 and later. Both go through resize, which
 * rescales the texture and display and reports geometry through Callback. initialize must run
 * before startCapture. The started flag lets stopCapture and a projection stop share one cleanup
 * path, so onCapturerStopped fires at most once per start.
 */
package xyz.daldatro.companion

import android.content.Context
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.WindowManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer

class VerifiedScreenCapturer(
    private val projection: MediaProjection,
    private val requestedFullDisplay: Boolean,
    private val callback: Callback,
) : VideoCapturer {
    private var helper: SurfaceTextureHelper? = null
    private var observer: CapturerObserver? = null
    private var context: Context? = null
    private var surface: Surface? = null
    private var display: VirtualDisplay? = null
    private var width = 1
    private var height = 1
    private var density = 1
    /**
     * Cap on the longer output side, taken from startCapture's requested size; changeCaptureFormat
     * does not update it.
     */
    private var qualityLongEdge = 1280
    private var requestedFps = 30
    private val cadence = FrameCadenceGate()
    /**
     * Set only once the virtual display exists; both stop paths clear it with getAndSet, so only
     * the first one notifies the observer.
     */
    private val started = AtomicBoolean(false)

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = Unit

        override fun onDisplayRemoved(displayId: Int) = Unit

        override fun onDisplayChanged(displayId: Int) {
            // Only pre-14 devices register this listener; the app's current display metrics become
            // the new source size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE || !started.get()) return
            val metrics = context?.resources?.displayMetrics ?: return
            resize(metrics.widthPixels, metrics.heightPixels)
        }
    }

    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            val shouldNotify = started.getAndSet(false)
            // The projection has already ended, so it is not stopped again; onProjectionStopped
            // fires even if capture never started.
            cleanupOwnedResources(stopProjection = false)
            if (shouldNotify) observer?.onCapturerStopped()
            callback.onProjectionStopped()
        }

        override fun onCapturedContentResize(nextWidth: Int, nextHeight: Int) {
            // Zero or negative sizes are ignored. On 14+ resize reports no geometry itself, so
            // this is the single report, with full display confirmed only when the raw size
            // matches the window bounds.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || nextWidth <= 0 || nextHeight <= 0) return
            resize(nextWidth, nextHeight)
            callback.onGeometry(
                width,
                height,
                requestedFullDisplay && rawBoundsMatchDisplay(nextWidth, nextHeight),
            )
        }

        override fun onCapturedContentVisibilityChanged(isVisible: Boolean) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) callback.onVisibilityChanged(isVisible)
        }
    }

    override fun initialize(
        surfaceTextureHelper: SurfaceTextureHelper,
        applicationContext: Context,
        capturerObserver: CapturerObserver,
    ) {
        helper = surfaceTextureHelper
        context = applicationContext
        observer = capturerObserver
        density = applicationContext.resources.displayMetrics.densityDpi
    }

    override fun startCapture(width: Int, height: Int, framerate: Int) {
        // Both come from initialize, so calling startCapture first fails here.
        val surfaceHelper = helper ?: throw IllegalStateException("capturer_not_initialized")
        val nativeObserver = observer ?: throw IllegalStateException("capturer_not_initialized")
        qualityLongEdge = maxOf(width, height)
        requestedFps = framerate
        cadence.reset(requestedFps)
        val limited = limitedDimensions(width, height)
        this.width = limited.first
        this.height = limited.second
        // Android 14+ requires a registered callback before createVirtualDisplay, so registration
        // must stay ahead of it.
        projection.registerCallback(projectionCallback, Handler(Looper.getMainLooper()))
        surfaceHelper.setTextureSize(this.width, this.height)
        // The observer is reread per frame, so frames arriving after dispose clears it are
        // dropped.
        surfaceHelper.startListening { frame ->
            if (cadence.shouldForward(frame.timestampNs)) {
                observer?.onFrameCaptured(frame)
            }
        }
        surface = Surface(surfaceHelper.surfaceTexture)
        // The display starts at the limited requested size; the real screen size is applied later
        // through resize.
        display = projection.createVirtualDisplay(
            "Daldatro screen cast",
            this.width,
            this.height,
            density,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            surface,
            null,
            null,
        )
        started.set(true)
        // Before Android 14 there is no captured-content resize callback, so display changes are
        // watched instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context!!.getSystemService(DisplayManager::class.java)
                .registerDisplayListener(displayListener, Handler(Looper.getMainLooper()))
        }
        nativeObserver.onCapturerStarted(true)
        // Before 14 a full-display request is reported as full display without checking; on 14+ it
        // stays false until onCapturedContentResize checks it.
        callback.onGeometry(
            this.width,
            this.height,
            requestedFullDisplay && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE,
        )
    }

    private fun resize(nextWidth: Int, nextHeight: Int) {
        val limited = limitedDimensions(nextWidth, nextHeight)
        width = limited.first
        height = limited.second
        helper?.setTextureSize(width, height)
        display?.resize(width, height, density)
        // On 14+ onCapturedContentResize reports geometry with its own verification, so reporting
        // here would duplicate it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) callback.onGeometry(width, height, requestedFullDisplay)
    }

    // Scales down to the quality long edge; dimensions are kept even and at least 2.
    private fun limitedDimensions(sourceWidth: Int, sourceHeight: Int): Pair<Int, Int> {
        // Example with cap 1280: 2560x1441 gives scale 0.5, so 1280x720.5 becomes 1280x720;
        // 1001x601 keeps scale 1 and becomes 1000x600. Zero sizes end up as 2x2.
        val scale = minOf(1.0, qualityLongEdge.toDouble() / maxOf(sourceWidth, sourceHeight))
        val nextWidth = (sourceWidth * scale).toInt() / 2 * 2
        val nextHeight = (sourceHeight * scale).toInt() / 2 * 2
        return Pair(nextWidth.coerceAtLeast(2), nextHeight.coerceAtLeast(2))
    }

    private fun rawBoundsMatchDisplay(width: Int, height: Int): Boolean {
        val activeContext = context ?: return false
        val bounds =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activeContext
                    .getSystemService(WindowManager::class.java)
                    .maximumWindowMetrics
                    .bounds
            } else {
                Rect(
                    0,
                    0,
                    activeContext.resources.displayMetrics.widthPixels,
                    activeContext.resources.displayMetrics.heightPixels,
                )
            }
        // Tolerance is 1% of the side but at least 4 px: 1080 gives 10 px, 300 gives 4.
        val widthTolerance = maxOf(4, (bounds.width() * 0.01).toInt())
        val heightTolerance = maxOf(4, (bounds.height() * 0.01).toInt())
        return abs(width - bounds.width()) <= widthTolerance &&
            abs(height - bounds.height()) <= heightTolerance
    }

    override fun stopCapture() {
        val shouldNotify = started.getAndSet(false)
        // Unlike the projection's onStop, an explicit stop also ends the projection itself.
        cleanupOwnedResources(stopProjection = true)
        if (shouldNotify) observer?.onCapturerStopped()
    }

    private fun cleanupOwnedResources(stopProjection: Boolean) {
        // Each step is guarded so one failure does not skip the later releases; the listener may
        // never have been registered, as on 14+.
        runCatching {
            context?.getSystemService(DisplayManager::class.java)?.unregisterDisplayListener(displayListener)
        }
        runCatching { helper?.stopListening() }
        // The display is released before the surface it renders into.
        display?.release()
        display = null
        surface?.release()
        surface = null
        runCatching { projection.unregisterCallback(projectionCallback) }
        if (stopProjection) runCatching { projection.stop() }
    }

    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
        // The new size is scaled against the cap from startCapture, not adopted as a new cap.
        requestedFps = framerate
        cadence.reset(requestedFps)
        resize(width, height)
    }

    override fun dispose() {
        // Stops first, then disposes the helper and drops the observer so late frames go nowhere.
        runCatching { stopCapture() }
        helper?.dispose()
        helper = null
        observer = null
    }

    override fun isScreencast(): Boolean = true

    interface Callback {
        /**
         * verifiedFullDisplay is true only when full display was requested and, on 14+, the
         * captured size matched the window bounds.
         */
        fun onGeometry(width: Int, height: Int, verifiedFullDisplay: Boolean)
        fun onVisibilityChanged(visible: Boolean)
        fun onProjectionStopped()
    }
}
