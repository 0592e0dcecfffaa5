/*
 * Custom view that draws a fixed illustration on a 320 by 172 design grid: a large rounded panel
 * with a triangle mark, a smaller rounded panel with concentric circles, and two arcs between
 * them. The parent sets the width and NativeUi.dp(context, 172) sets the height, and onDraw scales
 * the grid uniformly to fit and centers it. One shared Paint is reused, so each step resets
 * shader, style and color before it draws. The cast flag only adds a small dot near the top right
 * corner.
 */
package xyz.daldatro.companion

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

internal class CompanionArtwork(context: Context, private val cast: Boolean = false) : View(context) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  init {
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val width = MeasureSpec.getSize(widthMeasureSpec)
    val height = NativeUi.dp(context, 172)
    setMeasuredDimension(width, height)
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // The scale is the smaller of the two ratios, so the grid never overflows the view; for
    // example, a 480 by 172 view gives a unit of 1 and an 80 pixel horizontal offset.
    val unit = minOf(width / 320f, height / 172f)
    // Saved so that restore at the end undoes the translate and scale.
    canvas.save()
    canvas.translate((width - 320 * unit) / 2f, (height - 172 * unit) / 2f)
    canvas.scale(unit, unit)

    paint.style = Paint.Style.FILL
    paint.shader = LinearGradient(
      80f,
      12f,
      260f,
      160f,
      intArrayOf(0x18353C49, 0x00353C49),
      null,
      Shader.TileMode.CLAMP,
    )
    canvas.drawOval(RectF(20f, 0f, 300f, 172f), paint)
    // The shader must be cleared here, or it would paint over the solid colors set next.
    paint.shader = null
    paint.color = NativeUi.elevated
    canvas.drawRoundRect(RectF(58f, 24f, 276f, 146f), 14f, 14f, paint)
    paint.color = NativeUi.border
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 1f
    canvas.drawRoundRect(RectF(58f, 24f, 276f, 146f), 14f, 14f, paint)
    paint.style = Paint.Style.FILL
    paint.color = NativeUi.background
    canvas.drawRoundRect(RectF(65f, 31f, 269f, 136f), 9f, 9f, paint)
    paint.shader = LinearGradient(
      66f,
      32f,
      269f,
      136f,
      intArrayOf(0xFF35202A.toInt(), 0xFF171B27.toInt(), 0xFF18252A.toInt()),
      null,
      Shader.TileMode.CLAMP,
    )
    canvas.drawRoundRect(RectF(72f, 38f, 262f, 129f), 6f, 6f, paint)
    paint.shader = null
    paint.color = NativeUi.muted
    canvas.drawRoundRect(RectF(145f, 150f, 190f, 153f), 2f, 2f, paint)
    paint.color = NativeUi.text
    canvas.drawPath(Path().apply {
      moveTo(159f, 69f)
      lineTo(159f, 98f)
      lineTo(182f, 84f)
      close()
    }, paint)

    paint.color = NativeUi.panel
    canvas.drawRoundRect(RectF(28f, 65f, 87f, 166f), 12f, 12f, paint)
    paint.color = NativeUi.border
    paint.style = Paint.Style.STROKE
    canvas.drawRoundRect(RectF(28f, 65f, 87f, 166f), 12f, 12f, paint)
    paint.style = Paint.Style.FILL
    paint.color = NativeUi.elevated
    canvas.drawCircle(57.5f, 115f, 19f, paint)
    paint.color = NativeUi.brand
    canvas.drawCircle(57.5f, 115f, 8f, paint)
    paint.color = NativeUi.muted
    canvas.drawRoundRect(RectF(48f, 73f, 67f, 76f), 2f, 2f, paint)

    paint.color = NativeUi.focus
    paint.style = Paint.Style.STROKE
    // This stroke width and the round cap stay on the shared Paint for later draws.
    paint.strokeWidth = 2f
    paint.strokeCap = Paint.Cap.ROUND
    canvas.drawArc(RectF(98f, 100f, 128f, 130f), 205f, 65f, false, paint)
    canvas.drawArc(RectF(98f, 100f, 145f, 147f), 210f, 60f, false, paint)
    paint.style = Paint.Style.FILL
    if (cast) {
      paint.color = NativeUi.success
      canvas.drawCircle(260f, 27f, 5f, paint)
    }
    canvas.restore()
  }
}
