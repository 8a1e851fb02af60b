// Stand-in for the Firebase Instance ID library's service
// (com.google.firebase.iid.FirebaseInstanceIdService). Nothing refreshes tokens here: a host or a
// test creates the service (Robolectric.setupService) and calls onTokenRefresh itself.
package com.google.firebase.iid

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseInstanceIdService : Service() {

    /** Called when the token changes; does nothing unless overridden. */
    open fun onTokenRefresh() {
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
