/*
 * Builds a pager with four notification tabs: matches, hits, likes and visits, at positions 0 to
 * 3. Each tab gets a NotificationsListFragment created from its position. The companion's request
 * maps the same position to its web service call, so the titles, the fragments and the requests
 * must keep one index order.
 */
package com.jalnotro.loveplace.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.fragments.notifications.list.NotificationsListFragment
import com.jalnotro.lovewebservices.WsClient
import com.jalnotro.lovewebservices.objects.responses.NotificationsResponse

import io.reactivex.Observable

class NotificationsPagerAdapter(
    var context : Context,
    fragmentManager: FragmentManager
) : FragmentPagerAdapter(fragmentManager) {

    /**
     * Istanzia e mostra il fragment adatto a una determinata tab (matches, hits, likes, visits), e in
     * particolare mostra la lista delle notifiche relative.
     */
    override fun getItem(position: Int): Fragment {
        // FragmentPagerAdapter keeps the fragments it creates in the manager, and calls this only
        // for a position that has none yet.
        return NotificationsListFragment.newInstance(position)
    }

    /**
     * Setup nome tabs.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> context.getString(R.string.types_matches)
            1 -> context.getString(R.string.types_hits)
            2 -> context.getString(R.string.types_likes)
            3 -> context.getString(R.string.types_visits)
            else -> {
                // No position beyond 3 is expected, since getCount returns 4. The base
                // implementation returns null.
                super.getPageTitle(position)
            }
        }
    }

    /**
     * Totale delle tabs mostrate.
     */
    override fun getCount(): Int {
        return 4
    }

    companion object {
        /**
         * The request behind a tab's list.
         */
        fun request(position: Int): Observable<NotificationsResponse> {
            // Uses the same position order as getPageTitle. Any position outside 0 to 3 throws
            // instead of returning a request.
            return when (position) {
                0 -> WsClient.webServices.getMatches()
                1 -> WsClient.webServices.getHits()
                2 -> WsClient.webServices.getLikes()
                3 -> WsClient.webServices.getVisits()
                else -> {
                    throw RuntimeException("Ha stabellato")
                }
            }
        }
    }

}
