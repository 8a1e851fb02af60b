// Stand-in for the Firebase Authentication library (com.google.firebase.auth), whose sign-in
// service can't be had here. It keeps one signed-in user for the whole process. Nobody is ever
// signed in except through signIn(uid, displayName), which a host or a test calls where the real
// service would finish a sign-in. Auth state listeners are called on the Android main thread.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class FirebaseAuth private constructor() {

    /** Called on the main thread once when added, then after every sign-in and sign-out. */
    interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    @Volatile
    private var user: FirebaseUser? = null
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    // Bumped by clear(), so callbacks queued before it are dropped.
    private val generation = AtomicInteger()

    /** The signed-in user, or null. */
    val currentUser: FirebaseUser?
        get() = user

    /** The signed-in user's uid, or null. */
    val uid: String?
        get() = user?.uid

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        post(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    /** Signs the current user out; listeners hear of it if someone was signed in. */
    fun signOut() {
        val changed = synchronized(this) {
            val was = user
            user = null
            was != null
        }
        if (changed) notifyListeners()
    }

    /**
     * Stand-in only: signs [uid] in (replacing anyone signed in), as the sign-in service would
     * after a successful sign-in, and tells the listeners.
     */
    fun signIn(uid: String, displayName: String? = null): FirebaseUser {
        require(uid.isNotEmpty()) { "uid must not be empty" }
        val signedIn = FirebaseUser(this, uid, displayName)
        synchronized(this) { user = signedIn }
        notifyListeners()
        return signedIn
    }

    /** Stand-in only, for tests: signed out, all listeners dropped, nothing notified. */
    fun clear() {
        synchronized(this) {
            generation.incrementAndGet()
            user = null
            listeners.clear()
        }
    }

    /** FirebaseUser.delete(): the account is gone, so its session ends. */
    internal fun deleted(deletedUser: FirebaseUser) {
        val changed = synchronized(this) {
            if (user === deletedUser) {
                user = null
                true
            } else false
        }
        if (changed) notifyListeners()
    }

    private fun notifyListeners() {
        for (listener in listeners) post(listener)
    }

    private fun post(listener: AuthStateListener) {
        val gen = generation.get()
        Handler(Looper.getMainLooper()).post {
            if (gen == generation.get() && listeners.contains(listener)) {
                listener.onAuthStateChanged(this)
            }
        }
    }

    companion object {
        private val instance = FirebaseAuth()

        /**
         * Always returns the one process-wide instance, unlike the real getInstance, which needs
         * an initialized default FirebaseApp and otherwise throws IllegalStateException.
         */
        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
