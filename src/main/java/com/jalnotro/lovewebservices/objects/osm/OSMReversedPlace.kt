/*
 * Adds the address block of a reverse lookup to OSMPlace, so Gson also fills the inherited lat,
 * lon and display_name fields.
 */
package com.jalnotro.lovewebservices.objects.osm

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The place Nominatim's reverse lookup (jsonv2) finds for a coordinate, with its address.
 */
class OSMReversedPlace : OSMPlace() {
    @Expose
    @SerializedName("address")
    var address: OSMAddress? = null
}

/**
 * The address's place name is the city, town or village, whichever Nominatim gives.
 */
class OSMAddress {
    @Expose
    @SerializedName(value = "city", alternate = ["town", "village"])
    var displayName: String? = null
    @Expose
    @SerializedName("country")
    var country: String? = null
}
