// Stand-in for the KdroidExt library (com.nowfal.kdroidext.kex), which no registry serves.
// Only the extensions the app calls: replaceFragment, popFragment and setVisible.
@file:JvmName("KdroidExt")

package com.nowfal.kdroidext.kex

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Replaces whatever fragment is in the container [containerId] with [fragment], under [tag].
 * With [addToBackStack] the transaction is added to the back stack (named [tag]), so Back or
 * [popFragment] returns to the previous fragment.
 *
 * The transaction is committed with commitAllowingStateLoss, as the app calls this from
 * asynchronous callbacks; like any commit it runs on the next main-looper turn (in a Robolectric
 * test: after `shadowOf(getMainLooper()).idle()`, or call supportFragmentManager.executePendingTransactions()).
 */
fun FragmentActivity.replaceFragment(
    fragment: Fragment,
    containerId: Int,
    addToBackStack: Boolean = false,
    tag: String? = null
) {
    val transaction = supportFragmentManager.beginTransaction()
        .replace(containerId, fragment, tag)
    if (addToBackStack) transaction.addToBackStack(tag)
    transaction.commitAllowingStateLoss()
}

/**
 * Pops the top entry of the activity's fragment back stack (asynchronously, like Back).
 * Does nothing once the activity's state has been saved, where a pop is no longer allowed.
 */
fun FragmentActivity.popFragment() {
    val manager = supportFragmentManager
    if (manager.isStateSaved) return
    manager.popBackStack()
}

/** VISIBLE when [visible], otherwise GONE. */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}
