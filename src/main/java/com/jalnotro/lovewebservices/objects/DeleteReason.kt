/*
 * Holds one deletion reason and its localized text, both mapped by Gson and defaulting to empty
 * strings.
 */
package com.jalnotro.lovewebservices.objects

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DeleteReason {
    @Expose
    @SerializedName("reason")
    var reason: String = ""
    @Expose
    @SerializedName("localizedReason")
    var localizedReason: String = ""
}
