// Stand-in for the SmartAd ads library (kr.docs.smartad), which no registry serves: the banner
// View. No ad is fetched or drawn, the view is empty and transparent; destroy() marks it destroyed
// (isDestroyed) and hides it.
package kr.docs.smartad

import android.content.Context
import android.util.AttributeSet
import android.view.View

open class SmartAdBanner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /** True once destroy() has run. */
    var isDestroyed: Boolean = false
        private set

    /** Empty, so wrap_content gives it no height (a plain View would take all the height left). */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(0, heightMeasureSpec))
    }

    /** Releases the banner: it is marked destroyed and no longer shown. */
    open fun destroy() {
        isDestroyed = true
        visibility = GONE
    }
}
