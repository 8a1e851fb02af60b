// Stand-in for the SmartAd ads library (kr.docs.smartad), which no registry serves: rewarded
// ads. showAdWidthCallback fetches and displays nothing; it counts the request and then, on the
// main thread, tells the listener the rewarded ad was shown to its end (isAwardShown true, not
// clicked), as a finished rewarded video would; with a finishing or destroyed activity it reports
// onSmartAdAwardFail instead.
package kr.docs.smartad

import android.app.Activity
import android.os.Handler
import android.os.Looper

object SmartAdAward {

    interface OnSmartAdAwardListener {
        fun onSmartAdAwardDone(adType: Int, isAwardShown: Boolean, isAwardClicked: Boolean)
        fun onSmartAdAwardFail(adType: Int)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /** How many rewarded ads have been reported shown since start (or since reset). */
    @JvmStatic
    @Volatile
    var shownCount: Int = 0
        private set

    /** "Shows" a rewarded ad of [adType]; the listener hears about it on the main thread. */
    @JvmStatic
    fun showAdWidthCallback(activity: Activity, adType: Int, adMobUnitId: String, facebookPlacementId: String,
                            listener: OnSmartAdAwardListener) {
        mainHandler.post {
            if (activity.isFinishing || activity.isDestroyed) {
                listener.onSmartAdAwardFail(adType)
            } else {
                synchronized(this) { shownCount++ }
                listener.onSmartAdAwardDone(adType, true, false)
            }
        }
    }

    /** Sets the counter back to zero. */
    @JvmStatic
    fun reset() {
        synchronized(this) { shownCount = 0 }
    }
}
