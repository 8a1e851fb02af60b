// Stand-in for the Firebase Cloud Messaging library's service
// (com.google.firebase.messaging.FirebaseMessagingService). There is no push service here and no
// delivery machinery: a message arrives when a host or a test creates the service (under
// Robolectric: Robolectric.setupService) and calls onMessageReceived, as the push client would.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    /** Called with each arriving message; does nothing unless overridden. */
    open fun onMessageReceived(remoteMessage: RemoteMessage?) {
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
