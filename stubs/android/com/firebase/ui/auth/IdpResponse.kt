// Stand-in for the FirebaseUI Auth library's sign-in result (com.firebase.ui.auth.IdpResponse).
// fromResultIntent gives null when there is no result intent (as after a cancelled sign-in) and a
// response otherwise; who is signed in is FirebaseAuth's business.
package com.firebase.ui.auth

import android.content.Intent

class IdpResponse private constructor() {
    companion object {
        /**
         * Any non-null intent gives a response here; FirebaseUI reads it from the intent's extras
         * and gives null when it is absent.
         */
        @JvmStatic
        fun fromResultIntent(resultIntent: Intent?): IdpResponse? =
            if (resultIntent == null) null else IdpResponse()
    }
}
