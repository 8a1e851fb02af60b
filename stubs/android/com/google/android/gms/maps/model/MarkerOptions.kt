// Stand-in for Google Maps' model classes (com.google.android.gms.maps.model): the description of
// a marker handed to GoogleMap.addMarker (position and title).
package com.google.android.gms.maps.model

class MarkerOptions {

    private var markerPosition: LatLng? = null
    private var markerTitle: String? = null

    fun position(latLng: LatLng): MarkerOptions {
        markerPosition = latLng
        return this
    }

    fun title(title: String?): MarkerOptions {
        markerTitle = title
        return this
    }

    fun getPosition(): LatLng? = markerPosition

    fun getTitle(): String? = markerTitle
}
