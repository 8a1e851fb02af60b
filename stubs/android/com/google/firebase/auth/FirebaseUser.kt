// Stand-in for the Firebase Authentication library's user (com.google.firebase.auth.FirebaseUser):
// a user made by FirebaseAuth.signIn. delete() ends the session and always succeeds.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    val uid: String,
    val displayName: String?
) {
    /** Deletes the account: the user is signed out and the returned task has already succeeded. */
    fun delete(): Task<Void> {
        // Never fails here, unlike the real delete, which can demand a recent sign-in.
        auth.deleted(this)
        return Tasks.forResult<Void>(null)
    }

    override fun toString(): String = "FirebaseUser(uid=$uid, displayName=$displayName)"
}
