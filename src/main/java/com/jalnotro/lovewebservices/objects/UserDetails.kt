/*
 * Wraps a user profile with three Gson-mapped permission flags for liking, super-liking and
 * chatting, each false when the JSON omits it.
 */
package com.jalnotro.lovewebservices.objects

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UserDetails {
    @Expose
    @SerializedName("userProfile")
    var userProfile: UserProfile? = null
    /**
     * The Kotlin name carries an "is" prefix, but SerializedName keeps the JSON key as canLike.
     */
    @Expose
    @SerializedName("canLike")
    var isCanLike: Boolean = false
    @Expose
    @SerializedName("canSuperLike")
    var isCanSuperLike: Boolean = false
    @Expose
    @SerializedName("canChat")
    var isCanChat: Boolean = false
}
