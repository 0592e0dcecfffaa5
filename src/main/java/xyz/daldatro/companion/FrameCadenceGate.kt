/*
 * Thins a stream of frame timestamps toward a target rate by adding up the gaps and forwarding a
 * frame each time the total reaches one interval. Both public methods are synchronized on shared
 * state. The first timestamp, a backwards one, or a gap over eight intervals restarts the count
 * and forwards.
 */
package xyz.daldatro.companion

internal class FrameCadenceGate(
    fps: Int = 30,
) {
    private var intervalNs = interval(fps)
    private var lastTimestampNs = 0L
    private var elapsedNs = 0L
    private var initialized = false

    @Synchronized
    fun reset(fps: Int? = null) {
        fps?.let { intervalNs = interval(it) }
        lastTimestampNs = 0L
        elapsedNs = 0L
        initialized = false
    }

    @Synchronized
    fun shouldForward(timestampNs: Long): Boolean {
        if (!initialized) {
            initialized = true
            lastTimestampNs = timestampNs
            elapsedNs = 0L
            return true
        }
        if (timestampNs == lastTimestampNs) return false
        if (timestampNs < lastTimestampNs) {
            lastTimestampNs = timestampNs
            elapsedNs = 0L
            return true
        }
        val delta = timestampNs - lastTimestampNs
        lastTimestampNs = timestampNs
        if (delta > intervalNs * 8L) {
            elapsedNs = 0L
            return true
        }
        elapsedNs += delta
        if (elapsedNs < intervalNs) return false
        // Keeping the remainder carries the extra time into the next interval, so the average rate
        // holds.
        elapsedNs %= intervalNs
        return true
    }

    private fun interval(fps: Int): Long {
        // fps is clamped to 1–60, so 30 gives 33,333,333 ns.
        return 1_000_000_000L / fps.coerceIn(1, 60)
    }
}
