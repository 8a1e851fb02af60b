/*
 * Reacts to Firebase instance-ID token refreshes by reading the new token, logging it and passing
 * it to sendTokenToCreateArnAWS.
 */
package com.jalnotro.loveplace.services

import android.util.Log

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

class FCMInstanceIDService: FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        super.onTokenRefresh()

        val refreshedToken = FirebaseInstanceId.getInstance().token
        // The !! throws when the token is null, so the call below is reached only with a non-null
        // token.
        Log.d("FirebaseToken", "Refreshed token: ${refreshedToken!!}")

        sendTokenToCreateArnAWS(refreshedToken)

    }

    private fun sendTokenToCreateArnAWS(token: String) {

    }

}
