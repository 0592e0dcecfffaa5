/*
 * Forwards each captured frame to the current sink unchanged while `private` is false. Once it is
 * set, each frame is replaced by a black I420 frame with the same size, rotation and timestamp.
 * The AtomicBoolean lets another thread toggle this between frames.
 */
package xyz.daldatro.companion

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink

class PrivacyVideoProcessor : VideoProcessor {
    private var sink: VideoSink? = null
    val `private` = AtomicBoolean(false)

    override fun setSink(videoSink: VideoSink?) {
        sink = videoSink
    }

    override fun onCapturerStarted(success: Boolean) = Unit

    override fun onCapturerStopped() = Unit

    override fun onFrameCaptured(frame: VideoFrame) {
        if (!`private`.get()) {
            sink?.onFrame(frame)
            return
        }

        // Each size is at least 2 so the half-size chroma planes are never empty; a 1x1 frame
        // becomes 2x2.
        val width = frame.buffer.width.coerceAtLeast(2)
        val height = frame.buffer.height.coerceAtLeast(2)
        val black = JavaI420Buffer.allocate(width, height)
        // Black in limited-range YUV: luma 16, neutral chroma 128.
        fill(black.dataY, 16)
        fill(black.dataU, 128.toByte())
        fill(black.dataV, 128.toByte())
        val neutral = VideoFrame(black, frame.rotation, frame.timestampNs)
        sink?.onFrame(neutral)
        // Releases the frame allocated here once the sink returns; a sink that keeps it must
        // retain it first.
        neutral.release()
    }

    private fun fill(buffer: ByteBuffer, value: Byte) {
        // An absolute put leaves the buffer position unchanged.
        for (index in 0 until buffer.capacity()) {
            buffer.put(index, value)
        }
    }
}
