/*
 * Pages through a user's photos, one `ProfilePhotoFragment` per `UserPhoto`, with a page count
 * equal to the list size.
 */
package com.jalnotro.loveplace.adapters

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.jalnotro.loveplace.fragments.userprofile.viewpager.ProfilePhotoFragment
import com.jalnotro.lovewebservices.objects.UserPhoto

class ProfilePagerAdapter(fragmentManager: FragmentManager, val photos: List<UserPhoto>) : FragmentPagerAdapter(fragmentManager) {

    override fun getItem(position: Int): ProfilePhotoFragment {
        // A photo with no name passes the literal "placeholder" instead of null.
        return ProfilePhotoFragment.newInstance(photos[position].photoName ?: "placeholder")
    }

    override fun getCount(): Int {
        return photos.size
    }

}
