// Stand-in for the crystalrangeseekbar library (com.crystal.crystalrangeseekbar), which no
// registry serves. The listener interfaces of its two seekbars.
package com.crystal.crystalrangeseekbar.interfaces

/** Told the selected range after every change (drag, apply(), or when set). */
fun interface OnRangeSeekbarChangeListener {
    fun valueChanged(minValue: Number, maxValue: Number)
}

/** Told the selected value after every change (drag, apply(), or when set). */
fun interface OnSeekbarChangeListener {
    fun valueChanged(value: Number)
}
