/*
 * Shows a full-screen dialog listing reasons to block a user, and blocks that user with the reason
 * tapped. The fragment rebuilds the user's name and id from its arguments, passes them to a
 * BlockViewModel, and binds that view model's streams: the reason list fills the recycler, errors
 * become toasts, and a successful block notifies a listener and closes the dialog. A tap on a
 * reason comes back through onDeleteReasonChosen, which forwards it to the view model. The
 * recycler gets its layout manager in onViewCreated, which runs before onActivityCreated sets its
 * adapter.
 */
package com.jalnotro.loveplace.fragments.userprofile.block

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.adapters.DeleteRecyclerAdapter
import com.jalnotro.loveplace.base.BaseDialogFragment
import com.jalnotro.loveplace.interfaces.BlockListener
import com.jalnotro.loveplace.interfaces.DeleteRecyclerListener
import com.jalnotro.lovewebservices.objects.DeleteReason
import com.jalnotro.lovewebservices.objects.UserCard

import io.reactivex.rxkotlin.addTo

class BlockFragment : BaseDialogFragment(), DeleteRecyclerListener {

    private lateinit var viewModel: BlockViewModel

    /**
     * The user's name and id are arguments, so a dialog the system recreates keeps them.
     */
    val userCard: UserCard
        get() = UserCard().apply {
            // Each read builds a fresh UserCard, so only firstName and firebaseId are ever set on
            // it.
            firstName = requireArguments().getString("firstName")
            firebaseId = requireArguments().getString("firebaseId")
        }
    /**
     * Set only by newInstance and not saved in the arguments, so it is null after the system
     * recreates the dialog.
     */
    var listener : BlockListener? = null

    companion object {
        fun newInstance(userCard : UserCard, listener: BlockListener) : BlockFragment {
            val f = BlockFragment()
            f.listener = listener
            f.arguments = Bundle().apply {
                putString("firstName", userCard.firstName)
                putString("firebaseId", userCard.firebaseId)
            }
            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_block, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(activity)
        // A LinearLayoutManager is vertical by default, so the reasons appear as a single column.
        view.findViewById<RecyclerView>(R.id.blockDialogRecycler).layoutManager = layoutManager
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the same view model, and the reasons it already fetched,
        // survive a configuration change.
        viewModel = ViewModelProviders.of(this).get(BlockViewModel::class.java)
        // The view model's userCard is lateinit, so setup must run before any reason can be
        // chosen.
        viewModel.setup(userCard)

        // A missing first name becomes an empty string, so the title is still formatted, only
        // without the name.
        requireView().findViewById<TextView>(R.id.blockDialogLabel).text = getString(R.string.block_dialog_title, userCard.firstName ?: "")
        requireView().findViewById<TextView>(R.id.blockDialogWarning).text = getString(R.string.block_list_header, userCard.firstName ?: "")

        viewModel.reasons.subscribe { reasons ->
            val adapter = DeleteRecyclerAdapter(requireActivity(), reasons, this)
            requireView().findViewById<RecyclerView>(R.id.blockDialogRecycler).adapter = adapter
        }.addTo(rxBag)

        viewModel.error.subscribe {
            Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show()
        }.addTo(rxBag)

        viewModel.blocked.subscribe { isBlocked ->
            if (isBlocked) {
                // A dialog the system recreates reaches the screen that showed it instead.
                (listener ?: parentFragment as? BlockListener)?.onUserBlocked()
                // The state-loss variant lets the dismiss go through even if the result arrives
                // after the fragment's state was saved.
                dismissAllowingStateLoss()
            }
        }.addTo(rxBag)
    }

    override fun onDeleteReasonChosen(reason: DeleteReason) {
        viewModel.blockUser(reason)
    }

    override fun onResume() {
        super.onResume()
        // Stretch the dialog to fill the screen
        val params = dialog!!.window!!.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        // Assigning the attributes back to the window is what applies the new size.
        dialog!!.window!!.attributes = params
    }

}
