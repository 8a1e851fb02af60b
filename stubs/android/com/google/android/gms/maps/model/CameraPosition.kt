// Stand-in for Google Maps' model classes (com.google.android.gms.maps.model): where the stand-in
// map's camera points, as GoogleMap.getCameraPosition() reports it.
package com.google.android.gms.maps.model

/**
 * Unlike Google Maps' class, tilt outside 0 to 90 degrees isn't rejected and bearing isn't
 * normalized into [0, 360).
 */
class CameraPosition(
    @JvmField val target: LatLng,
    @JvmField val zoom: Float,
    @JvmField val tilt: Float,
    @JvmField val bearing: Float
) {
    override fun equals(other: Any?): Boolean =
        other is CameraPosition && target == other.target && zoom == other.zoom && tilt == other.tilt && bearing == other.bearing

    override fun hashCode(): Int = ((target.hashCode() * 31 + zoom.hashCode()) * 31 + tilt.hashCode()) * 31 + bearing.hashCode()

    override fun toString(): String = "CameraPosition{target=$target, zoom=$zoom, tilt=$tilt, bearing=$bearing}"

    companion object {
        @JvmStatic
        fun fromLatLngZoom(target: LatLng, zoom: Float): CameraPosition = CameraPosition(target, zoom, 0f, 0f)
    }
}
