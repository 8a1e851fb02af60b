/*
 * A callback for a photo being chosen for options or for adding one.
 */
package com.jalnotro.loveplace.interfaces

import com.jalnotro.lovewebservices.objects.UserPhoto

interface AddPhotoListener {
    fun onShouldShowPhotoOptions(userPhoto: UserPhoto)
    fun onShouldAddNewPhoto()
}
