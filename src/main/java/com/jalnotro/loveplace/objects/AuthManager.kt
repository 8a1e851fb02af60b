/*
 * Keeps app-wide session state in one singleton: the signed-in user, relays for credits, profile
 * updates, profile navigation and banner removal, and visit timestamps. canVisitProfile reads
 * currentUser and visitsMap, and markAdShown sets the ad flag for two minutes.
 */
package com.jalnotro.loveplace.objects

import android.os.Handler
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jalnotro.lovewebservices.objects.UserCard
import java.util.Calendar
import java.util.Date

object AuthManager {
    var currentUser: UserCard? = null
    var credits: BehaviorRelay<Int> = BehaviorRelay.createDefault(0)
    var updateProfile: PublishRelay<Boolean> = PublishRelay.create<Boolean>()
    var profileToGo: PublishRelay<String> = PublishRelay.create<String>()
    var visibleProfile: String = ""
    var visibleChat: String = ""
    var shouldRemoveBanner: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    var visitsMap: HashMap<String, Date> = HashMap()
    var tutorialWatched = false
    const val RcSignIn = 38
    var adShown = false


    /**
     * The runnable only posts the next call 15000 ms later on the calling thread's Looper, so the
     * chain runs until its process ends.
     */
    fun startKeepAlive() {
        Handler().postDelayed({ startKeepAlive() }, 15000)
    }

    /**
     * This returns false for one's own profile. For others it returns true if there was no visit,
     * or if the last visit was over 300000 ms ago; a visit four minutes ago gives false.
     */
    fun canVisitProfile(firebaseId: String): Boolean {
        return if (firebaseId == currentUser?.firebaseId) {
            false
        } else {
            val date = visitsMap[firebaseId]
            if (date != null) {
                val now = Calendar.getInstance()
                val visit = Calendar.getInstance()
                visit.time = date
                if (now.timeInMillis - visit.timeInMillis > 5 * 60 * 1000) {
                    //Can visit the profile again
                    true
                } else {
                    //Can't visit the profile again
                    false
                }
            } else {
                //Can visit profile
                true
            }
        }
    }

    fun markAdShown() {
        adShown = true

        // The flag clears 120000 ms later. A second call posts another clear, so the first clear
        // still lands two minutes after the first call.
        Handler().postDelayed({ adShown = false }, 120000)
    }
}
