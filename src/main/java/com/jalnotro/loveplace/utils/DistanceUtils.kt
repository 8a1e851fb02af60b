/*
 * Formats a distance in meters as a short label: meters, then kilometres with one decimal, then
 * whole kilometres.
 */
package com.jalnotro.loveplace.utils

object DistanceUtils {

    /**
     * Digits are truncated, not rounded: 999.7 gives "999 m", 2345 gives "2.3 km", and 12500 gives
     * "12 km".
     */
    fun formatDist(meters: Float): String {
        return if (meters < 1000) meters.toInt().toString() + " m"
        else if (meters < 10000) formatDec(meters / 1000f, 1) + " km"
        else (meters / 1000f).toInt().toString() + " km"
    }

    private fun formatDec(value: Float, dec: Int): String {
        val factor = Math.pow(10.0, dec.toDouble()).toInt()
        val front = value.toInt()
        val back = Math.abs(value * factor).toInt() % factor
        return "$front.$back"
    }
}
