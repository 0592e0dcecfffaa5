package xyz.daldatro.companion

import android.os.Looper
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.CapturerObserver
import org.webrtc.JavaI420Buffer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame

@RunWith(RobolectricTestRunner::class)
class CastRulesTest {
    @Test
    fun privacyStaysOnUntilAcceptedMediaConnects() {
        val s = CastPrivacyState()
        assertFalse(s.connected())
        s.accepted()
        assertTrue(s.effectivePrivate)
        assertTrue(s.connected())
        assertFalse(s.effectivePrivate)
        s.userPrivate = true
        assertTrue(s.effectivePrivate)
        s.userPrivate = false
        s.receiverDisconnected()
        assertTrue(s.effectivePrivate)
        assertFalse(s.connected())
        s.signalingLost()
        s.resumed(false)
        assertFalse(s.connected())
        s.resumed(true)
        assertTrue(s.effectivePrivate)
        assertTrue(s.connected())
        s.mediaInterrupted()
        assertTrue(s.effectivePrivate)
    }

    @Test
    fun signalSendsOnlyOnAnAcknowledgedSocket() {
        val g = CastSignalGate()
        var sent = 0
        val send = { sent++; true }
        assertFalse(g.sendIfAcknowledged(send) || g.canHeartbeat())
        g.sessionAcknowledged()
        assertTrue(g.sendIfAcknowledged(send) && g.canHeartbeat())
        g.socketOpened()
        assertFalse(g.sendIfAcknowledged(send))
        g.sessionAcknowledged()
        g.socketLost()
        assertFalse(g.sendIfAcknowledged(send) || g.canHeartbeat())
        assertEquals(1, sent)
    }

    @Test
    fun cadenceForwardsAtTheTargetRate() {
        val ms = 1_000_000L
        val g = FrameCadenceGate(30)
        // first, repeat, short, remainder reached, backwards, long gap
        assertEquals(listOf(true, false, false, true, true, true), listOf(0L, 0L, 20 * ms, 40 * ms, 10 * ms, 400 * ms).map(g::shouldForward))
        g.reset(10)
        assertEquals(listOf(true, false, true), listOf(0L, 50 * ms, 100 * ms).map(g::shouldForward))
    }

    @Test
    fun authorityIsOneCurrentUnexpiredGrant() {
        val g = GestureAuthorityGate()
        assertNull(g.authorize("", 200, 10, 10, 100) ?: g.authorize("s", 100, 10, 10, 100) ?: g.authorize("s", 200, 0, 10, 100))
        val a = g.authorize("s", 200, 10, 10, 100)!!
        assertTrue(g.isCurrent(a, "s", 150))
        assertFalse(g.isCurrent(a, "t", 150) || g.isCurrent(a, "s", 200))
        g.authorize("s", 300, 10, 10, 100)
        assertTrue(g.isCurrent(a, "s", 250))
        val b = g.authorize("s", 300, 12, 10, 100)!!
        assertFalse(g.isCurrent(a, "s", 150))
        g.clear()
        assertFalse(g.isCurrent(b, "s", 150))
    }

    @Test
    fun touchMapsInsideTheVideoOnAMatchingScreen() {
        // A 100x100 video centred in a 200x100 view: 50 px bars either side.
        assertEquals(0.5 to 0.25, TouchMapper.normalizedFromContainedView(100.0, 25.0, 200, 100, 100, 100))
        assertNull(TouchMapper.normalizedFromContainedView(40.0, 50.0, 200, 100, 100, 100))
        assertNull(TouchMapper.normalizedFromContainedView(Double.NaN, 50.0, 200, 100, 100, 100))
        assertEquals(TouchPoint(1079f, 1200f), TouchMapper.mapNormalized(1.0, 0.5, 540, 1200, 1080, 2400))
        assertNull(TouchMapper.mapNormalized(0.5, 0.5, 1280, 720, 1080, 2400))
        assertNull(TouchMapper.mapNormalized(1.1, 0.5, 540, 1200, 1080, 2400))
        val path = { points: List<NormalizedTouchPoint> -> TouchMapper.mapNormalizedPath(points, 540, 1200, 1080, 2400) }
        val p = NormalizedTouchPoint(0.5, 0.5)
        assertEquals(listOf(TouchPoint(540f, 1200f), TouchPoint(0f, 0f)), path(listOf(p, NormalizedTouchPoint(0.0, 0.0))))
        assertNull(path(listOf(p)) ?: path(listOf(p, p)) ?: path(List(33) { NormalizedTouchPoint(it / 40.0, 0.5) }))
    }

    @Test
    fun diagnosticsMaskAndCap() {
        val long = "a".repeat(30)
        assertEquals("Diagnostic E1: failed [url] via [address] key [value]", NativeCastDiagnostic.sdk("E1", "failed https://x.example/a?b  via 10.0.0.1\nkey $long"))
        assertEquals("Diagnostic E2.", NativeCastDiagnostic.sdk("E2", null))
        assertEquals(135, NativeCastDiagnostic.sdk("E3", "word ".repeat(60)).length)
        assertEquals("Diagnostic E4 at a_b.", NativeCastDiagnostic.stage("E4", "a-_b!"))
    }

    @Test
    fun privateFramesBecomeBlack() {
        val out = mutableListOf<VideoFrame>()
        val processor = PrivacyVideoProcessor().apply { setSink { out += it } }
        val frame = VideoFrame(JavaI420Buffer.allocate(1, 1), 90, 7)
        processor.onFrameCaptured(frame)
        processor.`private`.set(true)
        processor.onFrameCaptured(frame)
        assertSame(frame, out[0])
        val black = out[1].buffer as JavaI420Buffer
        assertEquals(listOf<Any>(2, 2, 90, 7L, 16, 128), listOf(black.width, black.height, out[1].rotation, out[1].timestampNs, black.dataY.get(3).toInt(), black.dataV.get(0).toInt() and 255))
    }

    @Test
    fun capturerLimitsSizeVerifiesGeometryAndReportsStopOnce() {
        val geometry = mutableListOf<Triple<Int, Int, Boolean>>()
        var ended = 0
        var stopped = 0
        val callback = object : VerifiedScreenCapturer.Callback {
            override fun onGeometry(width: Int, height: Int, verifiedFullDisplay: Boolean) { geometry += Triple(width, height, verifiedFullDisplay) }
            override fun onVisibilityChanged(visible: Boolean) = Unit
            override fun onProjectionStopped() { ended++ }
        }
        val observer = object : CapturerObserver {
            override fun onCapturerStarted(success: Boolean) = Unit
            override fun onCapturerStopped() { stopped++ }
            override fun onFrameCaptured(frame: VideoFrame) = Unit
        }
        fun start(grant: TestProjection) = VerifiedScreenCapturer(grant.projection(), true, callback).apply {
            initialize(SurfaceTextureHelper.create("test", null), castApp, observer)
            startCapture(1280, 720, 30)
        }
        val screen = castApp.getSystemService(WindowManager::class.java).maximumWindowMetrics.bounds
        val first = TestProjection()
        val capturer = start(first)
        first.resize(2560, 1440)
        first.resize(screen.width() + 1, screen.height() + 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Triple(1280, 720, false), Triple(1280, 720, false), Triple(screen.width(), screen.height(), true)), geometry)
        capturer.stopCapture()
        capturer.stopCapture()
        val second = TestProjection()
        val ending = start(second)
        second.stop()
        shadowOf(Looper.getMainLooper()).idle()
        ending.stopCapture()
        // Each start reports its stop to the observer once, also when the projection itself ended.
        assertEquals(listOf(true, 2, 1), listOf(first.stopped, stopped, ended))
    }
}
