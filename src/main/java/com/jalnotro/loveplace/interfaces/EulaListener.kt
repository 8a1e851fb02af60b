/*
 * A callback carrying the new state of the end-user agreement flag.
 */
package com.jalnotro.loveplace.interfaces

interface EulaListener {
    fun onEulaChanged(flag: Boolean)
}
