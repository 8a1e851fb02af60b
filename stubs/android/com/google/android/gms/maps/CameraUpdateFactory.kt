// Stand-in for Google Maps (com.google.android.gms.maps): makes the camera moves the stand-in
// GoogleMap applies (the target and zoom are kept, nothing is rendered).
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

object CameraUpdateFactory {

    /** Centres the camera on [latLng] at [zoom] (clamped to the 2..21 range of the real maps). */
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate =
        CameraUpdate { CameraPosition(latLng, zoom.coerceIn(GoogleMap.MIN_ZOOM, GoogleMap.MAX_ZOOM), it.tilt, it.bearing) }
}
