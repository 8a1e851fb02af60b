/*
 * Shows the final step of account deletion for one chosen reason and reacts to the result. The
 * reason is stored in the arguments bundle and rebuilt by the reason getter. onViewCreated hands
 * it to DeleteConfirmViewModel. onActivityCreated runs after that and binds the view model's
 * relays to the title, subtitle and warning texts. The button calls deleteAccount, and a true on
 * deleteSuccess shows a dialog whose button restarts MainActivity as a new task.
 */
package com.jalnotro.loveplace.fragments.userprofile.delete.confirm

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.activities.MainActivity
import com.jalnotro.loveplace.base.BaseFragment
import com.jalnotro.lovewebservices.objects.DeleteReason
import io.reactivex.rxkotlin.addTo

class DeleteConfirmFragment : BaseFragment() {
    override lateinit var viewModel: DeleteConfirmViewModel
    /**
     * Builds a new DeleteReason on every read from the arguments; a missing key gives an empty
     * string, and requireArguments throws if no arguments were set, so create the fragment through
     * newInstance.
     */
    val reason: DeleteReason
        get() = DeleteReason().apply {
            reason = requireArguments().getString("reason", "")
            localizedReason = requireArguments().getString("localizedReason", "")
        }

    companion object {

        /**
         * The reason is kept in the arguments bundle, so a screen the system recreates keeps it.
         */
        fun newInstance(reason: DeleteReason): DeleteConfirmFragment {
            return DeleteConfirmFragment().apply {
                arguments = Bundle().apply {
                    putString("reason", reason.reason)
                    putString("localizedReason", reason.localizedReason)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_delete_confirm, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(DeleteConfirmViewModel::class.java)
        // The lateinit viewModel must be assigned here before onActivityCreated reads it;
        // activity!! throws if the fragment is not attached.
        viewModel.setup(activity!!, reason)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // These relays replay their latest value on subscription, so the texts set by setup still
        // appear even though setup ran earlier.
        viewModel.deleteWarning.subscribe { string ->
            requireView().findViewById<TextView>(R.id.deleteConfirmMessage).text = string
        }.addTo(rxBag)

        viewModel.deleteTitle.subscribe {
            requireView().findViewById<TextView>(R.id.deleteConfirmTitle).setText(it)
        }.addTo(rxBag)

        viewModel.deleteSubtitle.subscribe {
            requireView().findViewById<TextView>(R.id.deleteConfirmSubtitle).setText(it)
        }.addTo(rxBag)

        requireView().findViewById<Button>(R.id.deleteConfirmButton).setOnClickListener {
            viewModel.deleteAccount()
        }

        // deleteSuccess does not replay, so only results emitted after this subscription reach the
        // dialog; false is ignored.
        viewModel.deleteSuccess.subscribe { success ->
            if (!success) return@subscribe
            AlertDialog.Builder(activity)
                    .setTitle(R.string.account_deleted_title)
                    .setMessage(R.string.account_deleted_message)
                    .setPositiveButton(R.string.dismiss) { _, _ ->
                        val intent = Intent(activity, MainActivity::class.java)
                        // CLEAR_TASK together with NEW_TASK removes the current task's activities,
                        // so Back cannot return to the deleted account's screens.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }.show()
        }.addTo(rxBag)

    }

}
