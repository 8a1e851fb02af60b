/*
 * Shows one tab of notifications as a list, or an empty view when there are none. The tab position
 * in the arguments picks the request from NotificationsPagerAdapter. The view model runs that
 * request and pushes the result into its notifications relay, which this fragment observes to
 * refill the RecyclerView adapter. Tapping a notification opens the profile when it can be shown,
 * or the premium dialog otherwise. A reload runs the request again.
 */
package com.jalnotro.loveplace.fragments.notifications.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.adapters.NotificationsPagerAdapter
import com.jalnotro.loveplace.adapters.NotificationsRecyclerAdapter
import com.jalnotro.loveplace.base.BaseFragment
import com.jalnotro.loveplace.fragments.premiumdialog.PremiumFragment
import com.jalnotro.loveplace.fragments.userprofile.ProfileFragment
import com.jalnotro.loveplace.interfaces.NotificationRecyclerListener
import com.jalnotro.loveplace.interfaces.ReloadListener
import com.jalnotro.lovewebservices.objects.LoveNotification
import com.jalnotro.lovewebservices.objects.responses.NotificationsResponse
import com.nowfal.kdroidext.kex.replaceFragment
import com.nowfal.kdroidext.kex.setVisible

import io.reactivex.Observable
import io.reactivex.rxkotlin.addTo

class NotificationsListFragment : BaseFragment(), NotificationRecyclerListener, ReloadListener {

    companion object {
        /**
         * The tab's position is an argument, so a fragment the system recreates makes the same
         * request; it is subscribed again on each reload.
         */
        fun newInstance(position: Int): NotificationsListFragment {
            val fragment = NotificationsListFragment()
            fragment.arguments = Bundle().apply { putInt("position", position) }
            return fragment
        }
    }

    override lateinit var viewModel: NotificationsListViewModel
    /**
     * This is a getter, so each read calls NotificationsPagerAdapter.request again for the stored
     * position.
     */
    private val request: Observable<NotificationsResponse>
        get() = NotificationsPagerAdapter.request(requireArguments().getInt("position"))

    private lateinit var adapter: NotificationsRecyclerAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notifications_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(NotificationsListViewModel::class.java)

        requireView().findViewById<RecyclerView>(R.id.notificationsRecyclerView).layoutManager =
            LinearLayoutManager(activity)
        // The adapter reports taps back through this fragment, which is its
        // NotificationRecyclerListener.
        adapter =
            NotificationsRecyclerAdapter(
                activity!!,
                this
            )
        requireView().findViewById<RecyclerView>(R.id.notificationsRecyclerView).adapter = adapter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // viewModel is already assigned here, because onViewCreated runs before onActivityCreated.
        viewModel.setup(request)
        viewModel
            .notifications
            .skip(1)
            .subscribe {
                // Each emission replaces the whole list, so the adapter is told that everything
                // changed.
                adapter.notifications = it.toMutableList()
                adapter.notifyDataSetChanged()

                // Exactly one of the list and the empty view is visible: an empty result hides the
                // list and shows only the empty view.
                requireView().findViewById<RecyclerView>(R.id.notificationsRecyclerView)?.setVisible(!it.isNullOrEmpty())
                requireView().findViewById<View>(R.id.notificationsEmpty)?.setVisible(it.isNullOrEmpty())
            }
            .addTo(rxBag)
    }

    override fun onNotificationSelected(notification: LoveNotification) {
        if (notification.canShow) {
            // A missing userId is passed on as an empty string.
            activity?.replaceFragment(ProfileFragment.newInstance(notification.userId ?: ""), R.id.fragmentContainer, true)
        } else {
            // When the notification cannot be shown, the premium dialog is opened instead, with
            // this fragment passed in.
            PremiumFragment.newInstance(this).show(childFragmentManager, "premium_dialog")
        }
    }

    override fun onShouldReload() {
        // Runs the request again, and its result reaches the list through the relay subscription
        // made in onActivityCreated, so nothing here resubscribes.
        viewModel.setup(request)
    }

}
