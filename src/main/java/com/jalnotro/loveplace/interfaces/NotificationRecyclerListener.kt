/*
 * A callback for picking a notification from the notifications list.
 */
package com.jalnotro.loveplace.interfaces

import com.jalnotro.lovewebservices.objects.LoveNotification

interface NotificationRecyclerListener {
    fun onNotificationSelected(notification: LoveNotification)
}
