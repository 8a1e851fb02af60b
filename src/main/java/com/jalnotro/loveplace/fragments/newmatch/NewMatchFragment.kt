/*
 * Shows a new-match dialog with the matched user's profile picture, fetched from the web service
 * by firebaseId. One button closes the dialog, and the other hands the id to
 * AuthManager.profileToGo before closing it. onActivityCreated reads the id, so it must be set
 * through newInstance before the dialog is shown, and onResume then widens the dialog window.
 */
package com.jalnotro.loveplace.fragments.newmatch

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.lifecycle.ViewModelProviders

import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.base.BaseDialogFragment
import com.jalnotro.loveplace.objects.AuthManager
import com.jalnotro.lovewebservices.WsClient
import com.squareup.picasso.Picasso

class NewMatchFragment : BaseDialogFragment() {

    companion object {
        /**
         * The id is stored on the new instance as a field, not in the arguments.
         */
        fun newInstance(firebaseId: String): NewMatchFragment {
            val fragment = NewMatchFragment()
            fragment.firebaseId = firebaseId
            return fragment
        }
    }

    private lateinit var viewModel: NewMatchViewModel
    var firebaseId: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_new_match, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(NewMatchViewModel::class.java)

        // For an id of abc, the request goes to baseUrl followed by getProfilePicture/abc, and the
        // placeholder stays until the image arrives.
        Picasso.get().load("${WsClient.baseUrl}getProfilePicture/$firebaseId")
            .placeholder(R.drawable.placeholder)
            .into(requireView().findViewById<ImageView>(R.id.newMatchImage))

        requireView().findViewById<Button>(R.id.newMatchDismiss).setOnClickListener {
            // dismissAllowingStateLoss also dismisses after the host's state has been saved, where
            // a plain dismiss would throw.
            dismissAllowingStateLoss()
        }

        requireView().findViewById<Button>(R.id.newMatchChat).setOnClickListener {
            // The id is published before the dialog is dismissed.
            AuthManager.profileToGo.accept(firebaseId)
            dismissAllowingStateLoss()
        }

    }

    override fun onResume() {
        super.onResume()
        // The window exists by onResume, and the edited attributes are assigned back below so the
        // window applies them; the !! throws if there is no dialog.
        val params = dialog!!.window!!.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog!!.window!!.attributes = params

    }
}
