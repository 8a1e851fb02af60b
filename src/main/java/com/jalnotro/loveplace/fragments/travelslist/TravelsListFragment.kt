/*
 * Lists the user's upcoming travels in a two-column grid and routes travel actions to other
 * screens. onViewCreated must run first because it sets up the view model, layout manager and
 * adapter. onActivityCreated relies on these when it starts a download and subscribes to the view
 * model's travels relay. Adapter callbacks open a travel's user list, open the editor or confirm a
 * deletion. The view model reports a successful deletion through onShouldReload, which downloads
 * the list again, and the editor also receives this fragment as its listener.
 */
package com.jalnotro.loveplace.fragments.travelslist

import android.app.AlertDialog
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
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.adapters.TravelsRecyclerAdapter
import com.jalnotro.loveplace.base.BaseFragment
import com.jalnotro.loveplace.fragments.traveledit.TravelEditFragment
import com.jalnotro.loveplace.fragments.userlist.UsersListFragment
import com.jalnotro.loveplace.interfaces.ReloadListener
import com.jalnotro.loveplace.interfaces.TravelsRecyclerListener
import com.jalnotro.lovewebservices.objects.UserTravel
import com.nowfal.kdroidext.kex.replaceFragment
import com.nowfal.kdroidext.kex.setVisible
import io.reactivex.rxkotlin.addTo

class TravelsListFragment : BaseFragment(), TravelsRecyclerListener, ReloadListener {
    override lateinit var viewModel: TravelsListViewModel
    lateinit var adapter: TravelsRecyclerAdapter

    companion object {
        fun newInstance(): TravelsListFragment {
            return TravelsListFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this, onCreateOptionsMenu is never called and the menu_travels_list items are
        // not shown.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_travels_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(TravelsListViewModel::class.java)

        val mLayoutManager = GridLayoutManager(activity, 2)
        requireView().findViewById<RecyclerView>(R.id.travelsListRecycler).layoutManager = mLayoutManager
        adapter = TravelsRecyclerAdapter(this, this)
        requireView().findViewById<RecyclerView>(R.id.travelsListRecycler).adapter = adapter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The download runs asynchronously, so the subscription below still finds the relay's
        // stored value; skip(1) drops that value, and only lists accepted afterwards reach the
        // adapter.
        viewModel.downloadTravels()
        // Skip the relay's initial empty list
        viewModel.travels.skip(1).subscribe { travels ->
            adapter.travels = travels
            adapter.notifyDataSetChanged()
            requireView().findViewById<RecyclerView>(R.id.travelsListRecycler)?.setVisible(travels.isNotEmpty())
            requireView().findViewById<View>(R.id.travelsEmpty)?.setVisible(travels.isEmpty())
        }
            .addTo(rxBag)
    }

    override fun onShouldReload() {
        viewModel.downloadTravels()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_travels_list, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // No item id is checked, so any menu item opens an empty editor for a new travel.
        activity?.replaceFragment(
            TravelEditFragment.newInstance(listener = this), R.id.fragmentContainer, true)
        return super.onOptionsItemSelected(item)
    }

    override fun onShouldOpenTravel(travel: UserTravel) {
        activity?.replaceFragment(
            UsersListFragment.newInstanceWithTravel(travel), R.id.fragmentContainer, true)
    }

    override fun onShouldEditTravel(travel: UserTravel) {
        activity?.replaceFragment(
            TravelEditFragment.newInstance(travel, this), R.id.fragmentContainer, true)
    }

    override fun onShouldDeleteTravel(travel: UserTravel) {
        // The travel is deleted only when the positive button is pressed; the neutral button has
        // no listener and only closes the dialog.
        AlertDialog.Builder(activity)
            .setTitle(R.string.delete_travel_title)
            .setMessage(R.string.delete_travel_message)
            .setPositiveButton(R.string.delete) { _, _ ->
                viewModel.deleteTravel(travel, this)
            }
            .setNeutralButton(R.string.cancel, null)
            .show()
    }
}
