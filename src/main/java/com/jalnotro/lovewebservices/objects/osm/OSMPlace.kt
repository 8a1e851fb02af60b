/*
 * Gson model of a Nominatim place, with both coordinates kept as text ("0" when absent), so a user
 * must parse them before doing any maths.
 */
package com.jalnotro.lovewebservices.objects.osm

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One place of a Nominatim search (jsonv2); coordinates come as strings.
 */
open class OSMPlace {
    @Expose
    @SerializedName("lat")
    var lat: String = "0"
    /**
     * The Kotlin name is lng, but the JSON key is "lon".
     */
    @Expose
    @SerializedName("lon")
    var lng: String = "0"
    @Expose
    @SerializedName("display_name")
    var displayName: String? = null
}
