// Stand-in for Google Maps (com.google.android.gms.maps), which only draws through Google Play
// services: the callback SupportMapFragment.getMapAsync calls, on the main thread, with the map.
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
