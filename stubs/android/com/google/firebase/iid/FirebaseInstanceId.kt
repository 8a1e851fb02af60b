// Stand-in for the Firebase Instance ID library (com.google.firebase.iid.FirebaseInstanceId).
// With no push service, token is a random string made on first use and kept for the process.
package com.google.firebase.iid

import java.util.UUID

class FirebaseInstanceId private constructor() {

    /** This app instance's push token. */
    val token: String? by lazy { "stand-in-token:" + UUID.randomUUID().toString().replace("-", "") }

    companion object {
        private val instance = FirebaseInstanceId()

        /**
         * Unlike the real getInstance, this needs no default FirebaseApp.
         */
        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
