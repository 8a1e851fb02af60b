/*
 * A callback for picking a reason from the list of deletion reasons.
 */
package com.jalnotro.loveplace.interfaces

import com.jalnotro.lovewebservices.objects.DeleteReason

interface DeleteRecyclerListener {
    fun onDeleteReasonChosen(reason: DeleteReason)
}
