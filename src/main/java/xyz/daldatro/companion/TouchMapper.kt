/*
 * Converts touches on a displayed capture into screen pixel coordinates.
 * normalizedFromContainedView turns a view-space touch into 0..1 fractions of the letterboxed
 * video. mapNormalized scales such fractions to screen pixels once the capture and screen aspect
 * ratios agree. mapNormalizedPath applies that to a bounded list of points. Each returns null
 * rather than a partial result.
 */
package xyz.daldatro.companion

import kotlin.math.abs

object TouchMapper {

    /**
     * Maximum relative difference between the capture and screen aspect ratios.
     */
    private const val ASPECT_TOLERANCE = 0.025

    fun mapNormalized(
        x: Double,
        y: Double,
        captureWidth: Int,
        captureHeight: Int,
        screenWidth: Int,
        screenHeight: Int,
    ): TouchPoint? {
        // Taking the smaller dimension and requiring at least 1 ensures both sides are positive,
        // which also rules out division by zero below.
        if (!x.isFinite() || !y.isFinite() ||
            x !in 0.0..1.0 ||
            y !in 0.0..1.0 ||
            captureWidth.coerceAtMost(captureHeight) < 1 ||
            screenWidth.coerceAtMost(screenHeight) < 1
        ) {
            return null
        }

        // Reject the touch if the capture no longer has the screen's aspect ratio.
        val captureAspect = captureWidth.toDouble() / captureHeight.toDouble()
        val screenAspect = screenWidth.toDouble() / screenHeight.toDouble()
        // Example: a 720x1600 capture on a 1080x2400 screen gives a ratio of 1.0 and is accepted.
        // A 1080x1920 capture on the same screen gives 1.25 and is rejected.
        if (abs((captureAspect / screenAspect) - 1.0) > ASPECT_TOLERANCE) return null

        // Clamping keeps x = 1.0 inside the last pixel: 1.0 * 1080 = 1080 becomes 1079.
        return TouchPoint(
            (x * screenWidth).toFloat().coerceIn(0f, screenWidth - 1f),
            (y * screenHeight).toFloat().coerceIn(0f, screenHeight - 1f),
        )
    }

    fun normalizedFromContainedView(
        x: Double,
        y: Double,
        viewWidth: Int,
        viewHeight: Int,
        videoWidth: Int,
        videoHeight: Int,
    ): Pair<Double, Double>? {
        if (!x.isFinite() || !y.isFinite() ||
            viewWidth.coerceAtMost(viewHeight) < 1 ||
            videoWidth.coerceAtMost(videoHeight) < 1
        ) {
            return null
        }
        // The video is scaled to fit and centred; touches on the letterbox bars are ignored.
        val scale = minOf(
            viewWidth.toDouble() / videoWidth.toDouble(),
            viewHeight.toDouble() / videoHeight.toDouble(),
        )
        val fittedWidth = videoWidth * scale
        val fittedHeight = videoHeight * scale
        val left = (viewWidth - fittedWidth) / 2.0
        val top = (viewHeight - fittedHeight) / 2.0
        // The bounds are inclusive, so accepted results always lie within 0..1, the range
        // mapNormalized requires.
        if (x < left || x > left + fittedWidth ||
            y < top || y > top + fittedHeight
        ) {
            return null
        }
        return Pair((x - left) / fittedWidth, (y - top) / fittedHeight)
    }

    fun mapNormalizedPath(
        points: List<NormalizedTouchPoint>,
        captureWidth: Int,
        captureHeight: Int,
        screenWidth: Int,
        screenHeight: Int,
    ): List<TouchPoint>? {
        // A path needs between 2 and 32 points.
        if (points.size !in 2..32) return null
        // The return inside map exits mapNormalizedPath itself, so one invalid point discards the
        // whole path.
        val mapped = points.map { point ->
            mapNormalized(
                point.x,
                point.y,
                captureWidth,
                captureHeight,
                screenWidth,
                screenHeight,
            ) ?: return null
        }
        // A path whose points all coincide is not a gesture.
        return mapped.takeIf { path -> path.zipWithNext().any { it.first != it.second } }
    }
}
