/*
 * A callback raised once a user has been blocked.
 */
package com.jalnotro.loveplace.interfaces

interface BlockListener {
    fun onUserBlocked()
}
