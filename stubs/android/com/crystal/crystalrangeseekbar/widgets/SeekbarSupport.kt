// Stand-in for the crystalrangeseekbar library (com.crystal.crystalrangeseekbar), which no
// registry serves. Shared drawing and geometry of the two seekbar views.
package com.crystal.crystalrangeseekbar.widgets

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

/** Value at the nearest step from [min] (no snapping when [steps] <= 0), within [min]..[max]. */
internal fun snap(value: Float, min: Float, max: Float, steps: Float): Float {
    var v = value.coerceIn(min, max)
    if (steps > 0f) {
        v = min + ((v - min) / steps).roundToInt() * steps
        v = v.coerceIn(min, max)
    }
    return v
}

/** A whole value as an Int, any other as a Float. */
internal fun asNumber(value: Float): Number {
    val whole = value.roundToInt()
    return if (abs(value - whole) < 1e-4f) whole else value
}

/** Track geometry and painting shared by both views. */
internal class SeekbarPainter(view: View) {
    private val density = view.resources.displayMetrics.density
    val thumbRadius = 12f * density
    private val barHeight = 4f * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    var barColor = Color.LTGRAY
    var highlightColor = Color.rgb(0xE9, 0x1E, 0x63)
    var thumbColor = Color.rgb(0xE9, 0x1E, 0x63)
    var pressedThumbColor = Color.rgb(0xAD, 0x14, 0x57)

    fun desiredHeight(view: View): Int = (2 * thumbRadius).toInt() + view.paddingTop + view.paddingBottom

    fun left(view: View): Float = view.paddingLeft + thumbRadius
    fun right(view: View): Float = (view.width - view.paddingRight - thumbRadius).coerceAtLeast(left(view))

    /** Screen x of [value] in [min]..[max]. */
    fun toX(view: View, value: Float, min: Float, max: Float): Float {
        val fraction = if (max > min) (value - min) / (max - min) else 0f
        return left(view) + fraction * (right(view) - left(view))
    }

    /** Value at screen x in [min]..[max]. */
    fun toValue(view: View, x: Float, min: Float, max: Float): Float {
        val width = right(view) - left(view)
        val fraction = if (width > 0f) ((x - left(view)) / width).coerceIn(0f, 1f) else 0f
        return min + fraction * (max - min)
    }

    fun draw(canvas: Canvas, view: View, fromX: Float, toX: Float, thumbs: List<Pair<Float, Boolean>>) {
        val centerY = view.paddingTop + (view.height - view.paddingTop - view.paddingBottom) / 2f
        paint.style = Paint.Style.FILL
        paint.color = barColor
        rect.set(left(view), centerY - barHeight / 2, right(view), centerY + barHeight / 2)
        canvas.drawRoundRect(rect, barHeight / 2, barHeight / 2, paint)
        paint.color = highlightColor
        rect.set(fromX, centerY - barHeight / 2, toX, centerY + barHeight / 2)
        canvas.drawRect(rect, paint)
        for ((x, pressed) in thumbs) {
            paint.color = if (pressed) pressedThumbColor else thumbColor
            canvas.drawCircle(x, centerY, thumbRadius, paint)
        }
    }
}

internal const val RANGE_DEFAULT_MIN = 18f
internal const val RANGE_DEFAULT_MAX = 99f
internal const val SINGLE_DEFAULT_MIN = 1f
internal const val SINGLE_DEFAULT_MAX = 500f

internal fun measureSeekbar(view: View, painter: SeekbarPainter, widthSpec: Int, heightSpec: Int): Pair<Int, Int> {
    val width = if (View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.UNSPECIFIED) {
        (200 * view.resources.displayMetrics.density).toInt()
    } else {
        View.MeasureSpec.getSize(widthSpec)
    }
    val height = View.resolveSize(painter.desiredHeight(view), heightSpec)
    return width to height
}

