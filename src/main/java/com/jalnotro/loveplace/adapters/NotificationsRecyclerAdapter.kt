/*
 * Shows a list of notifications, one row per entry in `notifications`, with a title, the sent date
 * and the sender's profile picture loaded by Picasso. Rows use the `user_list_item` layout.
 * Tapping a row passes its `LoveNotification` to the listener given at construction. Nothing here
 * calls a notify method, so callers that fill or replace `notifications` must tell the adapter
 * themselves.
 */
package com.jalnotro.loveplace.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.interfaces.NotificationRecyclerListener
import com.jalnotro.lovewebservices.WsClient
import com.jalnotro.lovewebservices.objects.LoveNotification
import com.squareup.picasso.Picasso
import jp.wasabeef.picasso.transformations.BlurTransformation
import java.text.DateFormat

class NotificationsRecyclerAdapter(var c: Context, var listener: NotificationRecyclerListener) : RecyclerView.Adapter<NotificationsRecyclerAdapter.NotificationsViewHolder>() {

    /**
     * Backing data read by `getItemCount` and `onBindViewHolder`; position n binds
     * `notifications[n]`.
     */
    var notifications : MutableList<LoveNotification> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationsViewHolder {
        val view = LayoutInflater.from(c).inflate(R.layout.user_list_item, parent, false)
        return NotificationsViewHolder(view)
    }

    override fun getItemCount(): Int {
        return notifications.size
    }

    override fun onBindViewHolder(holder: NotificationsViewHolder, position: Int) {

        // Built again on each bind, giving a short date and short time in the device's default
        // locale.
        val format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)

        val notification = notifications[position]

        holder.itemView.findViewById<TextView>(R.id.userItem_title).text = notification.getNotificationTitle(c)
        holder.itemView.findViewById<TextView>(R.id.userItem_subtitle).text = format.format(notification.sentDate)

        // Set again on every bind, so a recycled holder reports the notification now at its
        // position, not the one it showed before.
        holder.itemView.setOnClickListener {
            listener.onNotificationSelected(notification)
        }

        // Both branches load the same picture URL. When canShow is false, the picture is
        // blurred with radius 70 before display.
        if (notification.canShow) {
            // The URL is `baseUrl` followed by `getProfilePicture/` and the notification's
            // `userId`; the placeholder drawable shows until the picture loads.
            Picasso.get().load("${WsClient.baseUrl}getProfilePicture/${notification.userId}").placeholder(R.drawable.placeholder).into(holder.itemView.findViewById<ImageView>(R.id.userItem_image))
        } else {
            // Blur the picture when it can't be shown
            Picasso.get().load("${WsClient.baseUrl}getProfilePicture/${notification.userId}").transform(BlurTransformation(c, 70)).placeholder(R.drawable.placeholder).into(holder.itemView.findViewById<ImageView>(R.id.userItem_image))
        }

    }

    class NotificationsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
