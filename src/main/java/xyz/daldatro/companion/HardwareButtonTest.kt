/*
 * Runs a 60-second capture for one chosen remote descriptor and keeps a short text log of its
 * non-text key-down presses. start clears old state and opens the window, and record appends lines
 * while the window is open. stop closes the window early but keeps the log, and report renders the
 * log with the time remaining. All methods share state under the object lock.
 */
package xyz.daldatro.companion

/**
 * Temporary, local-only discovery aid for hardware remotes. It records just
 * enough about non-text external keys received while an explicit time-boxed test
 * is open. This class never uploads or persists anything.
 */
internal class HardwareButtonTest {
    private var descriptor = ""
    private var startedAt = 0L
    private var endsAt = 0L
    private var omittedTextKeys = 0
    private val lines = ArrayDeque<String>()

    @Synchronized
    fun start(selected: String, now: Long) {
        require(selected.isNotBlank() && selected.length <= 512)
        clear()
        descriptor = selected
        startedAt = now
        endsAt = now + DURATION_MS
    }

    @Synchronized
    fun stop() {
        // Only the deadline is reset, so the descriptor and lines stay for report, which then says
        // the test ended.
        endsAt = 0L
    }

    @Synchronized
    fun clear() {
        descriptor = ""
        startedAt = 0L
        endsAt = 0L
        omittedTextKeys = 0
        lines.clear()
    }

    @Synchronized
    fun active(now: Long): Boolean = descriptor.isNotBlank() && now < endsAt

    @Synchronized
    fun record(
        input: HardwareKeyInput,
        decision: HardwareKeyDecision,
        queued: Boolean?,
        now: Long
    ) {
        // Only key-down events from an external, non-virtual device that matches the selected
        // descriptor are logged. All other events leave no trace.
        if (!active(now) || !input.down || !input.external || input.virtual || input.descriptor != descriptor) return
        if (input.printing) {
            // Printing keys are counted but not logged, and the count stops at 999.
            omittedTextKeys = (omittedTextKeys + 1).coerceAtMost(999)
            return
        }
        // The label falls back from the decision's mapped key, to its sent key, to the static
        // mapping table, and finally to unmapped.
        val mapped = decision.mappedKey ?: decision.key ?: HardwareRemoteKeys.mapping[input.keyCode] ?: "unmapped"
        val action = decision.key ?: when (mapped) {
            "unmapped" -> "none (unsupported key)"
            "none" -> "none (disabled by mapping)"
            else -> "none (suppressed)"
        }
        // A null queued value is reported the same as false.
        val delivery = when {
            decision.key == null -> "not sent"
            queued == true -> "queued to connection"
            else -> "not queued (connection unavailable)"
        }
        lines.addLast(
            "+${(now - startedAt).coerceAtLeast(0)}ms: keyCode=${input.keyCode}, scanCode=${input.scanCode}, " +
                "repeat=${input.repeat}, mapped=$mapped, action=$action, $delivery"
        )
        // Drops the oldest lines, so only the last 16 presses stay in memory.
        while (lines.size > 16) lines.removeFirst()
    }

    @Synchronized
    fun report(now: Long): String = buildString {
        appendLine("Daldatro remote button test")
        appendLine(
            when {
                descriptor.isBlank() -> "Activate the remote, then tap Start button test."
                active(now) ->
                    "Recording selected remote only: ${((endsAt - now + 999) / 1000).coerceAtMost(DURATION_MS / 1000)} seconds remaining. Press an arrow, then press and release Center."
                else -> "Test ended. Tap Start button test to try again."
            }
        )
        if (descriptor.isNotBlank() && lines.isEmpty()) {
            appendLine("No non-text button presses received from the selected remote during this test.")
        }
        lines.forEach { appendLine(it) }
        if (omittedTextKeys > 0) appendLine("Text-producing key presses omitted: $omittedTextKeys")
        append("Last 16 presses only, kept in memory until remote control stops or a new test starts. Queued does not mean the browser acknowledged or selected the item. No automatic upload.")
    }

    private companion object {
        const val DURATION_MS = 60_000L
    }
}
