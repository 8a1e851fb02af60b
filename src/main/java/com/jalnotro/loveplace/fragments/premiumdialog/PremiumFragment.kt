/*
 * Shows a dialog offering a premium unlock and reacts to what PremiumViewModel emits after OK is
 * tapped. onActivityCreated wires both buttons and subscribes to unlocked and error, so the view
 * model has to exist before those subscriptions. A successful unlock asks a reload listener to
 * refresh and then closes the dialog. A failure either opens the credits dialog or shows a toast.
 */
package com.jalnotro.loveplace.fragments.premiumdialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.Toast

import androidx.lifecycle.ViewModelProviders

import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.base.BaseDialogFragment
import com.jalnotro.loveplace.fragments.credits.CreditsDialogFragment
import com.jalnotro.loveplace.interfaces.ReloadListener

import io.reactivex.rxkotlin.addTo

class PremiumFragment : BaseDialogFragment() {

    var listener: ReloadListener? = null

    private lateinit var viewModel: PremiumViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_premium, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the same view model comes back after a configuration change.
        viewModel = ViewModelProviders.of(this).get(PremiumViewModel::class.java)
        // The listener is a plain field set only by newInstance; a dialog the system recreates
        // reaches the screen that showed it instead.
        requireView().findViewById<Button>(R.id.premiumOkButton).setOnClickListener {
            viewModel.unlockPremium()
        }
        requireView().findViewById<Button>(R.id.premiumCancelButton).setOnClickListener {
            dismissAllowingStateLoss()
        }
        viewModel.unlocked.subscribe {
            if (it) {
                (listener ?: parentFragment as? ReloadListener)?.onShouldReload()
                dismissAllowingStateLoss()
            }
        }.addTo(rxBag)
        viewModel.error.subscribe {
            if (it.message == "INSUFFICIENT_CREDITS") {
                // Shown on the activity's manager instead of this dialog's child manager, because
                // this dialog is dismissed on the next line and would take its children with it.
                CreditsDialogFragment.newInstance().show(activity?.supportFragmentManager, "credits")
                dismissAllowingStateLoss()
            } else {
                Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show()
            }
        }.addTo(rxBag)
    }

    //default screen ratio to parent
    override fun onResume() {
        super.onResume()
        val params: WindowManager.LayoutParams = dialog.window!!.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = params
    }

    companion object {
        fun newInstance(listener: ReloadListener): PremiumFragment {
            val f = PremiumFragment()
            f.listener = listener
            return f
        }
    }

}
