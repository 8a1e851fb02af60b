/*
 * Pairs a display title with an integer value; toString returns only the title, so lists that
 * render items through toString show it.
 */
package com.jalnotro.loveplace.utils

class SelectOption(var title: String, var value: Int) {
    override fun toString(): String {
        return title
    }
}
