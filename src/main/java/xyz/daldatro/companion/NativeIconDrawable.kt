/*
 * Draws a NativeIcon as a rounded stroke in the tint colour, scaling its 24-unit path box to the
 * drawable's bounds. The intrinsic size comes from size through NativeUi.dp.
 */
package xyz.daldatro.companion

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.core.graphics.PathParser

class NativeIconDrawable(
	context: Context,
	icon: NativeIcon,
	private val tint: Int = NativeUi.text,
	size: Int = 24
) : Drawable() {
	private val side = NativeUi.dp(context, size)
	/**
	 * The path is parsed once per drawable and reused on every draw.
	 */
	private val path: Path = requireNotNull(PathParser.createPathFromPathData(icon.paths))
	private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		color = tint
		style = Paint.Style.STROKE
		// The width is in path units and scales with the canvas, so 48 px bounds give a 3.4 px
		// stroke.
		strokeWidth = 1.7f
		strokeCap = Paint.Cap.ROUND
		strokeJoin = Paint.Join.ROUND
	}

	override fun draw(canvas: Canvas) {
		// save and restore keep the translate and scale from leaking into later drawing.
		canvas.save()
		canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
		// Non-square bounds stretch the icon, because each axis is scaled separately.
		canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
		canvas.drawPath(path, paint)
		canvas.restore()
	}

	override fun getIntrinsicWidth(): Int = side
	override fun getIntrinsicHeight(): Int = side
	override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
	override fun setColorFilter(value: ColorFilter?) { paint.colorFilter = value; invalidateSelf() }
	override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
