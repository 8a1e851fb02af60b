// Stand-in for the crystalrangeseekbar library (com.crystal.crystalrangeseekbar), which no
// registry serves. CrystalSeekbar: a one-thumb bar a user can drag.
package com.crystal.crystalrangeseekbar.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener

/**
 * A bar over [getMinValue]..[getMaxValue] (1..500) with one thumb, snapped to whole numbers. The
 * value is reported as a Number (Int when whole).
 *
 * The change listener runs when it is set, on [apply], and on every change by the user: touch
 * drags, or [dragTo], which behaves like a finished drag and is how a test moves the thumb.
 */
open class CrystalSeekbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val painter = SeekbarPainter(this)

    private var absoluteMin: Float
    private var absoluteMax: Float
    private var minStartValue: Float
    private var steps: Float

    private var selected: Float
    private var dragging = false

    private var changeListener: OnSeekbarChangeListener? = null

    init {
        // The real CrystalSeekbar reads its range and step from XML attributes and, without them,
        // spans 0..100 with no step; this stub ignores attrs and always uses 1..500 in whole
        // steps.
        absoluteMin = SINGLE_DEFAULT_MIN
        absoluteMax = SINGLE_DEFAULT_MAX
        minStartValue = absoluteMin
        steps = 1f
        selected = snap(minStartValue, absoluteMin, absoluteMax, steps)
        isClickable = true
        isFocusable = true
    }

    /** Sets where the thumb goes on the next [apply]. */
    fun setMinStartValue(minStartValue: Float): CrystalSeekbar {
        this.minStartValue = minStartValue
        return this
    }

    /** Moves the thumb to the start value (clamped to the range), redraws, tells the change listener. */
    fun apply() {
        if (absoluteMax < absoluteMin) absoluteMax = absoluteMin
        selected = snap(minStartValue, absoluteMin, absoluteMax, steps)
        invalidate()
        notifyChanged()
    }

    /** Sets the change listener and tells it the current value at once. */
    fun setOnSeekbarChangeListener(listener: OnSeekbarChangeListener?) {
        changeListener = listener
        listener?.valueChanged(getSelectedMinValue())
    }

    /** The selected value. */
    fun getSelectedMinValue(): Number = asNumber(selected)

    fun getMinValue(): Number = asNumber(absoluteMin)

    fun getMaxValue(): Number = asNumber(absoluteMax)

    /** Moves the thumb as a user's drag would (clamped and snapped), then tells the listeners. */
    fun dragTo(value: Number) {
        // dragTo exists only in this stub; the real CrystalSeekbar has no such method.
        if (!isEnabled) return
        move(snap(value.toFloat(), absoluteMin, absoluteMax, steps))
    }

    private fun move(newValue: Float) {
        if (newValue == selected) return
        selected = newValue
        invalidate()
        notifyChanged()
    }

    private fun notifyChanged() {
        changeListener?.valueChanged(getSelectedMinValue())
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val (w, h) = measureSeekbar(this, painter, widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val x = painter.toX(this, selected, absoluteMin, absoluteMax)
        painter.draw(canvas, this, painter.left(this), x, listOf(x to dragging))
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = true
                isPressed = true
                parent?.requestDisallowInterceptTouchEvent(true)
                track(event.x)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> if (dragging) track(event.x)
            MotionEvent.ACTION_UP -> {
                if (dragging) {
                    track(event.x)
                    dragging = false
                    isPressed = false
                    invalidate()
                    performClick()
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                dragging = false
                isPressed = false
                invalidate()
            }
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    private fun track(x: Float) {
        move(snap(painter.toValue(this, x, absoluteMin, absoluteMax), absoluteMin, absoluteMax, steps))
    }
}
