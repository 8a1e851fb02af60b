// Stand-in for the crystalrangeseekbar library (com.crystal.crystalrangeseekbar), which no
// registry serves. CrystalRangeSeekbar: a two-thumb range bar a user can drag.
package com.crystal.crystalrangeseekbar.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener
import kotlin.math.abs

/**
 * A range bar over [getMinValue]..[getMaxValue] (18..99) with two thumbs, snapped to whole
 * numbers. Values are reported as Number (Int when whole).
 *
 * The change listener runs when it is set, on [apply], and on every change by the user: touch
 * drags, or [dragTo] / [dragMinThumbTo] / [dragMaxThumbTo], which behave like a finished drag and
 * are how a test moves the thumbs.
 */
open class CrystalRangeSeekbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private enum class Thumb { MIN, MAX }

    private val painter = SeekbarPainter(this)

    private var absoluteMin: Float
    private var absoluteMax: Float
    private var minStartValue: Float
    private var maxStartValue: Float
    private var steps: Float

    private var selectedMin: Float
    private var selectedMax: Float
    private var pressedThumb: Thumb? = null

    private var changeListener: OnRangeSeekbarChangeListener? = null

    init {
        // The real CrystalRangeSeekbar reads its range, step and start values from XML attributes
        // and, without them, spans 0..100 with no step; this stub ignores attrs and always starts
        // at 18..99 in whole steps.
        absoluteMin = RANGE_DEFAULT_MIN
        absoluteMax = RANGE_DEFAULT_MAX
        minStartValue = absoluteMin
        maxStartValue = absoluteMax
        steps = 1f
        selectedMin = snap(minStartValue, absoluteMin, absoluteMax, steps)
        selectedMax = snap(maxStartValue, selectedMin, absoluteMax, steps)
        isClickable = true
        isFocusable = true
    }

    /** Sets where the left thumb goes on the next [apply]. */
    fun setMinStartValue(minStartValue: Float): CrystalRangeSeekbar {
        this.minStartValue = minStartValue
        return this
    }

    /** Sets where the right thumb goes on the next [apply]. */
    fun setMaxStartValue(maxStartValue: Float): CrystalRangeSeekbar {
        this.maxStartValue = maxStartValue
        return this
    }

    /**
     * Moves the thumbs to the start values (clamped to the range, the right thumb never left of
     * the left one), redraws, and tells the change listener.
     */
    fun apply() {
        if (absoluteMax < absoluteMin) absoluteMax = absoluteMin
        selectedMin = snap(minStartValue, absoluteMin, absoluteMax, steps)
        selectedMax = snap(maxStartValue, selectedMin, absoluteMax, steps)
        invalidate()
        notifyChanged()
    }

    /** Sets the change listener and tells it the current range at once. */
    fun setOnRangeSeekbarChangeListener(listener: OnRangeSeekbarChangeListener?) {
        changeListener = listener
        listener?.valueChanged(getSelectedMinValue(), getSelectedMaxValue())
    }

    fun getSelectedMinValue(): Number = asNumber(selectedMin)

    fun getSelectedMaxValue(): Number = asNumber(selectedMax)

    fun getMinValue(): Number = asNumber(absoluteMin)

    fun getMaxValue(): Number = asNumber(absoluteMax)

    /** Moves both thumbs as a user's drag would (clamped and snapped), then tells the listeners. */
    fun dragTo(minValue: Number, maxValue: Number) {
        // dragTo, dragMinThumbTo and dragMaxThumbTo exist only in this stub; the real
        // CrystalRangeSeekbar has no such methods.
        if (!isEnabled) return
        val newMin = snap(minValue.toFloat(), absoluteMin, absoluteMax, steps)
        val newMax = snap(maxValue.toFloat(), newMin, absoluteMax, steps)
        moveThumbs(newMin, newMax)
    }

    /** Drags the left thumb to [value] (it stops at the right thumb). */
    fun dragMinThumbTo(value: Number) {
        if (!isEnabled) return
        moveThumbs(snap(value.toFloat(), absoluteMin, selectedMax, steps), selectedMax)
    }

    /** Drags the right thumb to [value] (it stops at the left thumb). */
    fun dragMaxThumbTo(value: Number) {
        if (!isEnabled) return
        moveThumbs(selectedMin, snap(value.toFloat(), selectedMin, absoluteMax, steps))
    }

    private fun moveThumbs(newMin: Float, newMax: Float) {
        if (newMin == selectedMin && newMax == selectedMax) return
        selectedMin = newMin
        selectedMax = newMax
        invalidate()
        notifyChanged()
    }

    private fun notifyChanged() {
        changeListener?.valueChanged(getSelectedMinValue(), getSelectedMaxValue())
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val (w, h) = measureSeekbar(this, painter, widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val minX = painter.toX(this, selectedMin, absoluteMin, absoluteMax)
        val maxX = painter.toX(this, selectedMax, absoluteMin, absoluteMax)
        painter.draw(
            canvas, this, minX, maxX,
            listOf(minX to (pressedThumb == Thumb.MIN), maxX to (pressedThumb == Thumb.MAX))
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val x = event.x
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val minX = painter.toX(this, selectedMin, absoluteMin, absoluteMax)
                val maxX = painter.toX(this, selectedMax, absoluteMin, absoluteMax)
                // The nearer thumb is taken; on a tie, the one that can move toward the touch.
                pressedThumb = when {
                    abs(x - minX) < abs(x - maxX) -> Thumb.MIN
                    abs(x - minX) > abs(x - maxX) -> Thumb.MAX
                    x < minX -> Thumb.MIN
                    else -> Thumb.MAX
                }
                isPressed = true
                parent?.requestDisallowInterceptTouchEvent(true)
                track(x)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> if (pressedThumb != null) track(x)
            MotionEvent.ACTION_UP -> {
                if (pressedThumb != null) {
                    track(x)
                    pressedThumb = null
                    isPressed = false
                    invalidate()
                    performClick()
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                pressedThumb = null
                isPressed = false
                invalidate()
            }
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    private fun track(x: Float) {
        val value = painter.toValue(this, x, absoluteMin, absoluteMax)
        when (pressedThumb) {
            Thumb.MIN -> moveThumbs(snap(value, absoluteMin, selectedMax, steps), selectedMax)
            Thumb.MAX -> moveThumbs(selectedMin, snap(value, selectedMin, absoluteMax, steps))
            null -> {}
        }
    }
}
