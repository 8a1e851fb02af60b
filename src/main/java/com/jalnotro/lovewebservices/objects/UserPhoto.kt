/*
 * Describes one photo of a user by id and file name, flagged when it is the profile picture.
 */
package com.jalnotro.lovewebservices.objects

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UserPhoto {
    @Expose
    @SerializedName("id")
    var id: Int = 0
    @Expose
    @SerializedName("photoName")
    var photoName: String = "placeholder"
    @Expose
    @SerializedName("profilePicture")
    var isProfilePicture: Boolean = false
}
