// Stand-in for the RxLocation library (com.patloew.rxlocation), which no registry serves and which
// would only hand the work to Google Play services' fused location provider. This one stands on
// Android's own android.location.LocationManager: location().updates(request) picks an enabled
// provider that fits the request's priority, first emits that provider's last known location (if
// any), then every update Android delivers (at the request's interval), and removes the updates
// when disposed. Only the members the app calls are here.
package com.patloew.rxlocation

import android.content.Context

class RxLocation(context: Context) {

    private val context: Context = context.applicationContext ?: context
    private val fusedLocation = FusedLocation(this.context)

    fun location(): FusedLocation = fusedLocation
}
