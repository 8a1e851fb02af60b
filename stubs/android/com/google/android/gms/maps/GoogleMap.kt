// Stand-in for Google Maps (com.google.android.gms.maps), which only draws through Google Play
// services. This map renders nothing: it keeps the camera position and the markers it is given so
// that the fragment can print them and a test can read them (cameraPosition, markers).
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor() {

    private var camera = CameraPosition(LatLng(0.0, 0.0), MIN_ZOOM, 0f, 0f)
    private val markerList = ArrayList<Marker>()
    private var nextMarkerId = 0

    /** Told after every change (SupportMapFragment redraws its text). */
    internal var onChange: (() -> Unit)? = null

    /** Where the camera points now: (0, 0) at zoom 2 until moved. */
    val cameraPosition: CameraPosition
        get() = camera

    /** The markers on the map now, oldest first (a copy). */
    val markers: List<Marker>
        get() = ArrayList(markerList)

    /** Moves the camera at once. */
    fun moveCamera(update: CameraUpdate) {
        camera = update.applyTo(camera)
        onChange?.invoke()
    }

    /** There is no animation: the camera is moved at once. */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    /** Removes every marker. */
    fun clear() {
        markerList.clear()
        onChange?.invoke()
    }

    /** Adds a marker; [options] must have a position (IllegalArgumentException otherwise). */
    fun addMarker(options: MarkerOptions): Marker? {
        val marker = Marker.create("m" + nextMarkerId++, options, owner)
        markerList.add(marker)
        onChange?.invoke()
        return marker
    }

    private val owner = object : Marker.Owner {
        override fun onMarkerChanged(marker: Marker) {
            onChange?.invoke()
        }

        override fun onMarkerRemoved(marker: Marker) {
            if (markerList.remove(marker)) onChange?.invoke()
        }
    }

    companion object {
        const val MIN_ZOOM = 2f
        const val MAX_ZOOM = 21f
    }
}
