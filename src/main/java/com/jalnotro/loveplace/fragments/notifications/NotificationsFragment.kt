/*
 * Hosts the notifications tabs: a ViewPager filled by NotificationsPagerAdapter, with a TabLayout
 * linked to it so tabs and pages stay in step. The view model is fetched in onViewCreated, which
 * runs before onActivityCreated wires the pager.
 */
package com.jalnotro.loveplace.fragments.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.adapters.NotificationsPagerAdapter
import com.jalnotro.loveplace.base.BaseFragment

class NotificationsFragment: BaseFragment() {

    companion object {
        fun newInstance(): NotificationsFragment {
            return NotificationsFragment()
        }
    }

    override lateinit var viewModel: NotificationsViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(NotificationsViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The adapter is built on childFragmentManager, so the page fragments are nested under
        // this fragment; activity!! throws if the fragment is no longer attached.
        val adapter =
            NotificationsPagerAdapter(
                activity!!,
                childFragmentManager
            )
        requireView().findViewById<ViewPager>(R.id.notificationsViewPager).adapter = adapter
        // setupWithViewPager creates the tabs from the adapter's page titles and keeps the
        // selected tab and the current page in sync.
        requireView().findViewById<TabLayout>(R.id.notificationsTab)
            .setupWithViewPager(requireView().findViewById<ViewPager>(R.id.notificationsViewPager))

    }
}
