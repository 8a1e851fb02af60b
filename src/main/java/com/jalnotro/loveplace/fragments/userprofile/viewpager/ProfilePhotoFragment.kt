/*
 * Shows one profile photo as a page of a view pager. newInstance stores the photo id in the
 * arguments, onCreateView inflates the layout, and once the activity is created, Picasso loads the
 * photo from the web service URL into the page's image.
 */
package com.jalnotro.loveplace.fragments.userprofile.viewpager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.jalnotro.loveplace.R
import com.jalnotro.lovewebservices.WsClient
import com.squareup.picasso.Picasso

class ProfilePhotoFragment: Fragment() {
    private lateinit var viewModel: ProfilePhotoViewModel
    /**
     * This is read from the arguments on each access. It is empty when the key is absent, and
     * requireArguments throws if the fragment was built without arguments.
     */
    val photoId: String get() = requireArguments().getString("photoId", "")

    companion object{
        /**
         * The id is an argument, so a page the system recreates keeps it.
         */
        fun newInstance(photoId: String): ProfilePhotoFragment {
            val f = ProfilePhotoFragment()
            f.arguments = Bundle().apply { putString("photoId", photoId) }
            return f
        }
    }



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_profile_photo, container, false);
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(ProfilePhotoViewModel::class.java)

        // onActivityCreated runs after onCreateView, so the view exists here. The URL is the base
        // URL, then getPhoto/, then the id, and the placeholder shows until the load finishes.
        Picasso.get().load("${WsClient.baseUrl}getPhoto/$photoId").placeholder(R.drawable.placeholder).into(view!!.findViewById<ImageView>(R.id.photoViewPagerImage))
    }

}
