// Stand-in for Google Maps (com.google.android.gms.maps): a camera move, made by
// CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition

class CameraUpdate internal constructor(private val move: (CameraPosition) -> CameraPosition) {
    internal fun applyTo(position: CameraPosition): CameraPosition = move(position)
}
