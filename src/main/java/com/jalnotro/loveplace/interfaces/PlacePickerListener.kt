/*
 * A callback that hands back the OpenStreetMap place the user picked.
 */
package com.jalnotro.loveplace.interfaces

import com.jalnotro.lovewebservices.objects.osm.OSMPlace

interface PlacePickerListener {
    fun onPlacePicked(place: OSMPlace)
}
