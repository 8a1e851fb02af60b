// Stand-in for the RxLocation library (com.patloew.rxlocation): the location part, backed by
// android.location.LocationManager instead of Google Play services (see RxLocation).
package com.patloew.rxlocation

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.google.android.gms.location.LocationRequest
import io.reactivex.Observable

class FusedLocation internal constructor(private val context: Context) {

    /**
     * Location updates for [request]: its priority chooses the provider (high accuracy: GPS
     * first; balanced and low power: network first; no power: passive), its interval and smallest
     * displacement are passed to Android, and its number of updates (when set) ends the stream.
     * The last known location of the chosen provider comes first when there is one. Needs
     * ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION granted, else the stream fails with the
     * SecurityException; with no enabled provider it fails with an IllegalStateException.
     */
    fun updates(request: LocationRequest): Observable<Location> {
        val updates = Observable.create<Location> { emitter ->
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                ?: throw IllegalStateException("No LocationManager service")
            val provider = chooseProvider(manager, request.priority)
                ?: throw IllegalStateException("No enabled location provider")
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    emitter.onNext(location)
                }

                // Abstract before API 30, so they are all implemented.
                @Deprecated("Deprecated in Android")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

                override fun onProviderEnabled(provider: String) {}

                override fun onProviderDisabled(provider: String) {}
            }
            try {
                manager.getLastKnownLocation(provider)?.let { emitter.onNext(it) }
                if (emitter.isDisposed) return@create
                // Delivered on the main thread, whatever thread subscribed (a job's worker thread
                // has no Looper).
                manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement,
                    listener, Looper.getMainLooper())
                emitter.setCancellable { manager.removeUpdates(listener) }
            } catch (denied: SecurityException) {
                emitter.tryOnError(denied)
            }
        }
        val count = request.numUpdates
        return if (count in 1 until Int.MAX_VALUE) updates.take(count.toLong()) else updates
    }

    private fun chooseProvider(manager: LocationManager, priority: Int): String? {
        val preferred = when (priority) {
            LocationRequest.PRIORITY_HIGH_ACCURACY ->
                listOf(LocationManager.GPS_PROVIDER, LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            LocationRequest.PRIORITY_NO_POWER -> listOf(LocationManager.PASSIVE_PROVIDER)
            else ->
                listOf(LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER)
        }
        val available = manager.allProviders.toSet()
        return preferred.firstOrNull { it in available && manager.isProviderEnabled(it) }
    }
}
