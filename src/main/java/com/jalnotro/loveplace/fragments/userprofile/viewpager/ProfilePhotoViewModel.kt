/*
 * An empty view model that the profile photo fragment obtains.
 */
package com.jalnotro.loveplace.fragments.userprofile.viewpager

import androidx.lifecycle.ViewModel

class ProfilePhotoViewModel : ViewModel() {

}
