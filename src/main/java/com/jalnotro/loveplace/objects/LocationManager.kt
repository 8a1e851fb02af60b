/*
 * Holds the user's last known coordinates and a low-power location request that asks for an update
 * every 60000 ms.
 */
package com.jalnotro.loveplace.objects

import android.location.Location
import com.google.android.gms.location.LocationRequest

object LocationManager {
    var userLat: Double? = null
    var userLng: Double? = null
    var locationRequest: LocationRequest = LocationRequest.create()
        .setPriority(LocationRequest.PRIORITY_LOW_POWER)
        .setInterval(60000)

    /**
     * Unknown coordinates become 0.0, so no fix yet reads as latitude 0, longitude 0.
     */
    fun getUserLocation() : Location {
        val loc = Location("")
        loc.latitude = userLat ?: 0.0
        loc.longitude = userLng ?: 0.0
        return loc
    }

}
