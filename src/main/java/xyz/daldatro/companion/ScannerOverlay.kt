package xyz.daldatro.companion

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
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
