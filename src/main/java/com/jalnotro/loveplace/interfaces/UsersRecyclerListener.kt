/*
 * A callback for picking a user card from a users list.
 */
package com.jalnotro.loveplace.interfaces

import com.jalnotro.lovewebservices.objects.UserCard

interface UsersRecyclerListener {
    fun onUserChosen(userCard: UserCard)
}
