// Stand-in for the SmartAd ads library (kr.docs.smartad), which no registry serves: interstitial
// ads. showAd shows nothing and fetches nothing; it records that an interstitial was asked for
// (shownCount, lastAdType), so a test can read it.
package kr.docs.smartad

import android.app.Activity

object SmartAdInterstitial {

    /** How many interstitials showAd has "shown" since start (or since reset). */
    @JvmStatic
    @Volatile
    var shownCount: Int = 0
        private set

    /** The ad type of the last showAd call, -1 before any. */
    @JvmStatic
    @Volatile
    var lastAdType: Int = -1
        private set

    /** Whether showAd has run at least once (since reset). */
    @JvmStatic
    val wasShown: Boolean
        get() = shownCount > 0

    /** Records an interstitial of [adType] for [activity]; nothing is displayed. */
    @JvmStatic
    fun showAd(activity: Activity, adType: Int, adMobUnitId: String, facebookPlacementId: String, showWhenLoaded: Boolean) {
        synchronized(this) {
            shownCount++
            lastAdType = adType
        }
    }

    /** Sets the counter back to zero. */
    @JvmStatic
    fun reset() {
        synchronized(this) {
            shownCount = 0
            lastAdType = -1
        }
    }
}
