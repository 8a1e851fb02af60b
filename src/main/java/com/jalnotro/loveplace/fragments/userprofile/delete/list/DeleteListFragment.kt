/*
 * Shows the reasons a user can give for deleting their account, then opens a confirmation screen
 * for the chosen reason. The view model's `reasons` relay feeds the list, and each emission builds
 * a new adapter. The adapter calls back through `onDeleteReasonChosen` when a reason is picked.
 * The layout manager is set in `onViewCreated`, before `onActivityCreated` subscribes, and the
 * subscription is added to `rxBag`.
 */
package com.jalnotro.loveplace.fragments.userprofile.delete.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.adapters.DeleteRecyclerAdapter
import com.jalnotro.loveplace.base.BaseFragment
import com.jalnotro.loveplace.fragments.userprofile.delete.confirm.DeleteConfirmFragment
import com.jalnotro.loveplace.interfaces.DeleteRecyclerListener
import com.jalnotro.lovewebservices.objects.DeleteReason
import com.nowfal.kdroidext.kex.replaceFragment

import io.reactivex.rxkotlin.addTo

class DeleteListFragment : BaseFragment(), DeleteRecyclerListener {
    override lateinit var viewModel: DeleteListViewModel

    companion object { fun newInstance() = DeleteListFragment() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? { return inflater.inflate(R.layout.fragment_delete_list, container, false) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // `viewModel` is lateinit and first assigned here, so it must run before
        // `onActivityCreated` reads it; the Android lifecycle calls this method first.
        viewModel = ViewModelProviders.of(this).get(DeleteListViewModel::class.java)
        val manager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.deleteAccountRecycler).layoutManager = manager
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.setTitle(R.string.delete_account)
        viewModel.reasons
                .subscribe {
                    // Because `reasons` is a `BehaviorRelay`, subscribing replays the latest list,
                    // so a list that loaded before this subscription still appears.
                    val adapter = DeleteRecyclerAdapter(activity!!, it, this)
                    requireView().findViewById<RecyclerView>(R.id.deleteAccountRecycler).adapter = adapter
                }.addTo(rxBag)
    }

    override fun onDeleteReasonChosen(reason: DeleteReason) {
        // Swaps the confirmation screen into `fragmentContainer`, passing the chosen reason along.
        activity?.replaceFragment(
                DeleteConfirmFragment.newInstance(reason),
                R.id.fragmentContainer,
                true
        )
    }
}
