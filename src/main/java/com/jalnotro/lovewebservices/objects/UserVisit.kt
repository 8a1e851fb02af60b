/*
 * Records one profile visit read through Gson: the visitor's and visited user's cards, the visit
 * time, and an id; only the id is non-null.
 */
package com.jalnotro.lovewebservices.objects

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Date

class UserVisit {
    @Expose
    @SerializedName("id")
    var id: Int = 0
    @Expose
    @SerializedName("visitor")
    var visitor: UserCard?= null
    @Expose
    @SerializedName("visited")
    var visited: UserCard?= null
    @Expose
    @SerializedName("visitDate")
    var visitDate: Date?= null
}
