/*
 * A callback asking the receiver to reload its content.
 */
package com.jalnotro.loveplace.interfaces

interface ReloadListener {
    fun onShouldReload()
}
