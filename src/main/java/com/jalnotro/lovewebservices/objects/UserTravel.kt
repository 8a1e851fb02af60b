/*
 * Gson model of one travel from the backend. The class has a no-argument constructor, so a key
 * missing from the JSON keeps its default: id 0, coordinates 0.0, dates and comments null.
 */
package com.jalnotro.lovewebservices.objects

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * A travel the user posted: where (latitude, longitude) and when (startDate to endDate).
 */
class UserTravel {
    @Expose
    @SerializedName("id")
    var id: Int = 0
    @Expose
    @SerializedName("startDate")
    var startDate: Date? = null
    @Expose
    @SerializedName("endDate")
    var endDate: Date? = null
    @Expose
    @SerializedName("latitude")
    var latitude: Double = 0.0
    @Expose
    @SerializedName("longitude")
    var longitude: Double = 0.0
    @Expose
    @SerializedName("comments")
    var comments: String? = null
}
