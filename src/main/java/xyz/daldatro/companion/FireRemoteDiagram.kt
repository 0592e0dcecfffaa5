/*
 * A custom View that draws a remote-control diagram, outlines the button ids in `assigned`, and
 * reports a tapped button's id through `selected`. Each entry in the button table stores its
 * centre as fractions of the view's width and height. `bounds` turns that centre into a rectangle
 * using the current size, and drawing, `hitAreas` and touch handling all use it, so what is drawn
 * and what is hit stay aligned after any resize. Touch handling claims a gesture on ACTION_DOWN
 * only when it lands on a button, then resolves the button on ACTION_UP.
 */
package xyz.daldatro.companion

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal class FireRemoteDiagram(
    context: Context,
    private val selected: (String) -> Unit,
) : View(context) {
    /**
     * `x` and `y` are the centre as fractions of width and height, and `wide` gives a pill wider
     * than it is tall.
     */
    private data class Button(val id: String, val label: String, val x: Float, val y: Float, val wide: Boolean = false)

    /**
     * Buttons are drawn in list order. On ACTION_UP, `minByOrNull` keeps the first of equally near
     * candidates, so earlier entries win ties. The label is drawn only for ids that get neither an
     * icon nor the arrow or select treatment, so the empty "power" label is never shown.
     */
    private val buttons = listOf(
        Button("power", "", .270f, .050f), Button("alexa", "Mic", .500f, .130f),
        Button("up", "▲", .500f, .210f), Button("left", "◀", .300f, .290f), Button("select", "OK", .500f, .290f), Button("right", "▶", .700f, .290f),
        Button("down", "▼", .500f, .370f), Button("back", "Back", .270f, .450f), Button("home", "Home", .500f, .450f), Button("menu", "☰", .730f, .450f),
        Button("rewind", "≪", .270f, .530f), Button("playPause", "▶Ⅱ", .500f, .530f), Button("fastForward", "≫", .730f, .530f),
        Button("volumeUp", "+", .500f, .610f), Button("mute", "Mute", .270f, .670f), Button("live", "TV", .730f, .670f),
        Button("volumeDown", "−", .500f, .730f), Button("one", "1", .330f, .800f, true), Button("two", "2", .670f, .800f, true),
        Button("prime", "Prime", .330f, .880f, true), Button("netflix", "Netflix", .670f, .880f, true),
        Button("disney", "Disney+", .330f, .960f, true), Button("hulu", "Hulu", .670f, .960f, true),
    )
    /**
     * One Paint is shared by every draw call, and each step sets its own style, colour and shader
     * first.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The setter calls invalidate, so assigning a new set redraws the outlines; ids that match no
     * button have no effect.
     */
    var assigned: Set<String> = emptySet()
        set(value) {
            field = value
            invalidate()
        }

    init {
        contentDescription = "Fire TV remote diagram. Tap a button, or use the labelled button list below."
    }

    /**
     * The spec mode is not consulted: width is the offered size capped at NativeUi.dp(context,
     * 360), and height is always NativeUi.dp(context, 700).
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measuredWidth = MeasureSpec.getSize(widthMeasureSpec)
        val viewWidth = min(measuredWidth, NativeUi.dp(context, 360))
        val viewHeight = NativeUi.dp(context, 700)
        setMeasuredDimension(viewWidth, viewHeight)
    }

    /**
     * Centres are rounded to whole pixels. A wide button's half-width is 14% of the width, but
     * never less than the radius; at width 360 that is 50.4, which rounds to 50.
     */
    private fun bounds(button: Button): RectF {
        val radius = NativeUi.dp(context, 48) / 2f
        val halfWidth = if (button.wide) max((width * .140f).roundToInt().toFloat(), radius) else radius
        val cx = (width * button.x).roundToInt()
        val cy = (height * button.y).roundToInt()
        return RectF(cx - halfWidth, cy - radius, cx + halfWidth, cy + radius)
    }

    /**
     * Rectangles are computed fresh from the current size, so they only match the drawing once the
     * view has been laid out.
     */
    internal fun hitAreas(): Map<String, RectF> = buttons.associate { it.id to bounds(it) }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val shell = RectF(width * .130f, height * .008f, width * .870f, height * .998f)
        paint.style = Paint.Style.FILL
        // The gradient runs diagonally from the shell's left edge at the top to its right edge at
        // the bottom.
        paint.shader = LinearGradient(shell.left, 0f, shell.right, height.toFloat(), intArrayOf(0xFF292D34.toInt(), 0xFF15171C.toInt(), 0xFF111317.toInt()), null, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(shell, width * .180f, width * .180f, paint)
        // The shader is cleared so that the later fills use `paint.color` instead of the gradient.
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = NativeUi.dp(context, 1).toFloat()
        paint.color = 0xFF373B43.toInt()
        canvas.drawRoundRect(shell, width * .180f, width * .180f, paint)

        paint.style = Paint.Style.FILL
        paint.color = 0xFF31353D.toInt()
        // Both circles share the select button's centre: the outer ring sits behind the four
        // arrows, and the inner disc sits behind select.
        canvas.drawCircle(width * .500f, height * .290f, width * .275f, paint)
        paint.color = 0xFF171A1F.toInt()
        canvas.drawCircle(width * .500f, height * .290f, width * .119f, paint)

        // Ids missing from this map fall through to the chevron for arrows, a dot for select, or
        // the text label.
        val iconMap = mapOf(
            "power" to NativeIcon.POWER, "alexa" to NativeIcon.MIC, "back" to NativeIcon.BACK, "home" to NativeIcon.HOME, "menu" to NativeIcon.MENU,
            "rewind" to NativeIcon.REWIND, "playPause" to NativeIcon.PLAY, "fastForward" to NativeIcon.FORWARD,
            "volumeUp" to NativeIcon.PLUS, "volumeDown" to NativeIcon.MINUS, "mute" to NativeIcon.MUTE, "live" to NativeIcon.SCREEN,
        )
        for (button in buttons) {
            val rect = bounds(button)
            val isArrow = button.id in setOf("up", "left", "right", "down")
            // The vertical inset makes the visible pill shorter than its hit rectangle, and wide
            // buttons are trimmed more.
            val shape = RectF(rect).apply { inset(0f, NativeUi.dp(context, if (button.wide) 7 else 3).toFloat()) }
            paint.color = when (button.id) {
                "disney" -> 0xFF1A3648.toInt()
                "hulu" -> 0xFF1C3A30.toInt()
                "alexa" -> 0xFF087FA5.toInt()
                "prime" -> 0xFF1A3648.toInt()
                "netflix" -> 0xFF392329.toInt()
                else -> 0xFF272B32.toInt()
            }
            // Arrows and select get no pill; they sit on the ring and disc drawn earlier.
            if (!isArrow && button.id != "select") canvas.drawRoundRect(shape, shape.height() / 2, shape.height() / 2, paint)
            // The outline is drawn even for arrows and select. Style is set back to FILL so the
            // next button fills normally.
            if (button.id in assigned) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = NativeUi.dp(context, 2).toFloat()
                paint.color = NativeUi.focus
                canvas.drawRoundRect(shape, shape.height() / 2, shape.height() / 2, paint)
                paint.style = Paint.Style.FILL
            }
            val icon = iconMap[button.id]
            if (icon != null || isArrow) {
                val size = NativeUi.dp(context, if (isArrow) 18 else 20)
                // Only arrows reach this point without a mapped icon, so they get the chevron.
                val drawable = NativeIconDrawable(context, icon ?: NativeIcon.CHEVRON, NativeUi.text)
                drawable.setBounds((rect.centerX() - size / 2).roundToInt(), (rect.centerY() - size / 2).roundToInt(), (rect.centerX() + size / 2).roundToInt(), (rect.centerY() + size / 2).roundToInt())
                // save/restore keeps the rotation to this one icon.
                canvas.save()
                if (isArrow) {
                    // The chevron points right; turn it to face each D-pad direction.
                    val rotation = when (button.id) { "up" -> -90f; "down" -> 90f; "left" -> 180f; else -> 0f }
                    canvas.rotate(rotation, rect.centerX(), rect.centerY())
                }
                drawable.draw(canvas)
                canvas.restore()
            } else if (button.id == "select") {
                paint.color = NativeUi.muted
                canvas.drawCircle(rect.centerX(), rect.centerY(), NativeUi.dp(context, 3).toFloat(), paint)
            } else {
                paint.color = NativeUi.text
                paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                // Labels longer than three characters use 11sp: "Hulu" has four, so it gets 11sp,
                // while "1" gets 16sp.
                paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, if (button.label.length > 3) 11f else 16f, context.resources.displayMetrics)
                paint.textAlign = Paint.Align.CENTER
                var text = button.label
                val available = rect.width() - NativeUi.dp(context, 8)
                // At least one character is always kept. If the text was trimmed, one more
                // character is dropped to make room for the ellipsis, so a fit at "Netfl" is drawn
                // as "Netf…".
                while (text.length > 1 && paint.measureText(text) > available) text = text.dropLast(1)
                if (text != button.label) text = text.dropLast(1) + "…"
                // Ascent is negative, so subtracting half of ascent plus descent centres the
                // glyphs vertically on the button.
                val baseline = rect.centerY() - (paint.ascent() + paint.descent()) / 2f
                canvas.drawText(text, rect.centerX(), baseline, paint)
            }
        }
    }

    /**
     * Returns true so that a tap resolved on ACTION_UP counts as handled, while super still runs
     * the standard click handling.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Returning false for a touch that misses every button lets the parent take the
            // gesture, and this view then receives no later events for it.
            return buttons.any { bounds(it).contains(event.x, event.y) }
        }
        if (event.action == MotionEvent.ACTION_UP) {
            // Among overlapping hit areas, pick the one whose centre is closest to the touch.
            buttons.filter { bounds(it).contains(event.x, event.y) }.minByOrNull {
                val rect = bounds(it)
                val dx = event.x - rect.centerX()
                val dy = event.y - rect.centerY()
                dx * dx + dy * dy
            }?.also {
                performClick()
                selected(it.id)
            }
            return true
        }
        // MOVE and CANCEL are consumed; any other action returns false.
        return event.action == MotionEvent.ACTION_MOVE || event.action == MotionEvent.ACTION_CANCEL
    }
}
