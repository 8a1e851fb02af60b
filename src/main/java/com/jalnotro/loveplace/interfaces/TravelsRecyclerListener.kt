/*
 * Callbacks from a travels list asking to open, edit or delete one travel.
 */
package com.jalnotro.loveplace.interfaces

import com.jalnotro.lovewebservices.objects.UserTravel

interface TravelsRecyclerListener {
    fun onShouldOpenTravel(travel: UserTravel)
    fun onShouldEditTravel(travel: UserTravel)
    fun onShouldDeleteTravel(travel: UserTravel)
}
