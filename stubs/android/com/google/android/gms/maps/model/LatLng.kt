// Stand-in for Google Maps' model classes (com.google.android.gms.maps.model), which only draw
// through Google Play services: a latitude/longitude pair, the latitude clamped to [-90, 90] and
// the longitude wrapped into [-180, 180) like the real class.
package com.google.android.gms.maps.model

class LatLng(latitude: Double, longitude: Double) {

    @JvmField
    val latitude: Double = latitude.coerceIn(-90.0, 90.0)

    @JvmField
    val longitude: Double =
        if (longitude >= -180.0 && longitude < 180.0) longitude
        else ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0

    override fun equals(other: Any?): Boolean =
        other is LatLng && java.lang.Double.compare(latitude, other.latitude) == 0 &&
            java.lang.Double.compare(longitude, other.longitude) == 0

    override fun hashCode(): Int = 31 * latitude.hashCode() + longitude.hashCode()

    override fun toString(): String = "lat/lng: ($latitude,$longitude)"
}
