/*
 * Shows other users as cards. Each bind loads the user's profile picture from the web service by
 * firebaseId, writes the first name and age, and forwards a tap on the card to the listener.
 * Assigning a new list to users does not by itself refresh the RecyclerView.
 */
package com.jalnotro.loveplace.adapters

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.interfaces.UsersRecyclerListener
import com.jalnotro.lovewebservices.WsClient
import com.jalnotro.lovewebservices.objects.UserCard
import com.squareup.picasso.Picasso

/**
 * The Adapter for the RecyclerView that shows the user the other users.
 */
class UsersRecyclerAdapter(var context: Context, var listener: UsersRecyclerListener) : RecyclerView.Adapter<UsersRecyclerAdapter.UserViewHolder>() {

    /**
     * Empty until assigned, so getItemCount returns 0 and no cards show.
     */
    var users: List<UserCard> = ArrayList()

    class UserViewHolder(card: View) : RecyclerView.ViewHolder(card)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.user_card_item, parent, false)
        return UserViewHolder(view)
    }

    override fun getItemCount(): Int = users.size

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val user = users[position]

        // The picture is scaled to fit within 400 by 400 while keeping its aspect ratio, with the
        // placeholder shown while it loads.
        val profilePicture = Picasso.get().load(Uri.parse(WsClient.baseUrl + "getProfilePicture/" + user.firebaseId))
                .resize(400,400).placeholder(R.drawable.placeholder).centerInside();
        profilePicture.into(holder.itemView.findViewById<ImageView>(R.id.userCard_userImage));

        // %d needs an integral age; an age of 30 gives the first name followed by ", 30",
        // formatted in the default locale.
        holder.itemView.findViewById<TextView>(R.id.userCard_userName).text = String.format("%s, %d", user.firstName, user.age);

        // Set again on every bind, so a recycled card reports the user now bound to it, not the
        // earlier one.
        holder.itemView.findViewById<LinearLayout>(R.id.cardView_main).setOnClickListener {
            listener.onUserChosen(user)
        }
    }
}
