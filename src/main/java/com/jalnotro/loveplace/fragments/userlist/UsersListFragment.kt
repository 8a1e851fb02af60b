/*
 * Shows UserCards from UsersListViewModel in a two-column grid, with pull-to-refresh, a filter
 * dialog, a future-date picker and an optional travel mode. Every load goes through
 * viewModel.setup with this fragment and travelToTuple(). The results come back through
 * viewModel.users and showEmptyMessage, whose subscriptions are kept in rxBag. onViewCreated
 * assigns viewModel and adapter before onActivityCreated uses them. The travel field, set only by
 * newInstanceWithTravel, decides whether the tab bar appears and whether the options menu is
 * inflated.
 */
package com.jalnotro.loveplace.fragments.userlist

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.appizona.yehiahd.fastsave.FastSave
import com.google.android.material.tabs.TabLayout
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.adapters.UsersRecyclerAdapter
import com.jalnotro.loveplace.base.BaseFragment
import com.jalnotro.loveplace.fragments.filter.FilterFragment
import com.jalnotro.loveplace.fragments.userprofile.ProfileFragment
import com.jalnotro.loveplace.interfaces.ReloadListener
import com.jalnotro.loveplace.interfaces.UsersRecyclerListener
import com.jalnotro.loveplace.utils.pickDate
import com.jalnotro.lovewebservices.objects.UserCard
import com.jalnotro.lovewebservices.objects.UserTravel
import com.nowfal.kdroidext.kex.replaceFragment
import com.nowfal.kdroidext.kex.setVisible

import io.reactivex.rxkotlin.addTo

import java.util.Date

class UsersListFragment : BaseFragment(),
  UsersRecyclerListener, ReloadListener {

  lateinit var adapter: UsersRecyclerAdapter

  override lateinit var viewModel: UsersListViewModel

  private var firstLoad: Boolean = false

  /**
   * Non-null only when the fragment is built by newInstanceWithTravel; it controls the tab bar,
   * the menu and the Pair passed to setup.
   */
  private var travel: UserTravel? = null
  /**
   * True while the tab at position 1 is selected, and sent as the second half of the Pair.
   */
  private var showTravelers: Boolean = false

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    setHasOptionsMenu(true)
    return inflater.inflate(R.layout.fragment_users_list, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    viewModel = ViewModelProviders.of(this).get(UsersListViewModel::class.java)

    val manager = GridLayoutManager(activity, 2)
    requireView().findViewById<RecyclerView>(R.id.usersListRecycler).layoutManager = manager

    adapter = UsersRecyclerAdapter(activity!!, this)
    requireView().findViewById<RecyclerView>(R.id.usersListRecycler).adapter = adapter

    // If this is a travel: configure the switch to show travel mode
    requireView().findViewById<TabLayout>(R.id.usersListTravelMode).setVisible(travel != null)
    // The tab listener is attached only in travel mode, because the tab bar is hidden otherwise.
    if (travel != null) {
      requireView().findViewById<TabLayout>(R.id.usersListTravelMode)
        .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
          override fun onTabSelected(tab: TabLayout.Tab?) {
            // The elvis binds tighter than ==, so a null tab counts as position 0: position 1
            // gives true, and 0 or null gives false.
            showTravelers = (tab?.position ?: 0 == 1)
            viewModel.setup(this@UsersListFragment, travelToTuple())
          }

          override fun onTabReselected(tab: TabLayout.Tab?) {
          }

          override fun onTabUnselected(tab: TabLayout.Tab?) {
          }

        })
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // First load; later reloads repeat this same call from the tabs, pull-to-refresh and
    // onShouldReload.
    viewModel.setup(this, travelToTuple())

    // skip(1) drops the first value users emits. Each later list replaces the adapter's list whole
    // and redraws every cell.
    viewModel.users
      .skip(1)
      .subscribe {
        firstLoad = true
        adapter.users = it
        adapter.notifyDataSetChanged()
        // view? is used because a result can arrive after the view is gone.
        view?.findViewById<SwipeRefreshLayout>(R.id.usersListSwiper)?.isRefreshing = false
      }
      .addTo(rxBag)

    viewModel.showEmptyMessage
      .subscribe {
        // An empty-message value marks the load as finished, whichever way it goes, and so stops
        // the pull-to-refresh spinner after a failure too.
        viewModel.loading.accept(false)
        view?.findViewById<SwipeRefreshLayout>(R.id.usersListSwiper)?.isRefreshing = false
        view?.findViewById<View>(R.id.usersListEmpty)?.visibility = if (it) View.VISIBLE else View.GONE
      }
      .addTo(rxBag)

    requireView().findViewById<SwipeRefreshLayout>(R.id.usersListSwiper)?.setOnRefreshListener(
      object : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
          viewModel.setup(this@UsersListFragment, travelToTuple())
        }
      }
    )
  }

  /**
   * A card without a firebaseId is passed on as an empty string.
   */
  override fun onUserChosen(userCard: UserCard) {
    activity?.replaceFragment(ProfileFragment.newInstance(userCard.firebaseId
      ?: ""), R.id.fragmentContainer, true, "list")
  }

  override fun onShouldReload() {
    viewModel.setup(this, travelToTuple())
  }

  companion object {
    fun newInstance() = UsersListFragment()

    fun newInstanceWithTravel(travel: UserTravel) = UsersListFragment().apply {
      this.travel = travel
    }
  }

  override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
    // The menu is inflated only outside travel mode, so the filter and date items cannot be chosen
    // while travelling.
    if (travel == null) inflater!!.inflate(R.menu.menu_users_list, menu!!)
    super.onCreateOptionsMenu(menu, inflater)
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    when (item?.itemId) {
      R.id.usersListPrefs -> {
        FilterFragment.newInstance(this).show(childFragmentManager, "searchPrefs")
      }
      R.id.usersListDate -> {
        // The explanation is shown until OK is tapped once; only OK saves the flag. Closing the
        // dialog another way opens no date picker and leaves the flag unsaved.
        if (!FastSave.getInstance().getBoolean("futureTutorial", false)) {
          AlertDialog.Builder(activity)
            .setTitle(R.string.future_title)
            .setMessage(R.string.future_message)
            .setPositiveButton("OK",
              object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                  FastSave.getInstance().saveBoolean("futureTutorial", true)
                  pickFutureDate()
                }
              }).show()
        } else pickFutureDate()
      }
    }
    // Every item, handled or not, also goes to super, and its result is returned.
    return super.onOptionsItemSelected(item)
  }

  private fun pickFutureDate() {
    // The picked date is stored in viewModel.futureDate, then setup runs with no travel Pair; this
    // path is reachable only outside travel mode.
    pickDate(viewModel.futureDate, Date())
      .subscribe { viewModel.apply { futureDate = it }.setup(this) }
      .addTo(rxBag)
  }

  /**
   * For example, a travel with id 7 while the second tab is selected gives Pair(7, true); with no
   * travel the result is null.
   */
  private fun travelToTuple() = if (travel == null) null else Pair(travel!!.id, showTravelers)

}
