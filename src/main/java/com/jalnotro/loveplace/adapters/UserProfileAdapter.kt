/*
 * Lists profile entries as rows of a RecyclerView, one row per pair: the pair's first value is a
 * string resource id for the title and its second is the subtitle text.
 */
package com.jalnotro.loveplace.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalnotro.loveplace.R

import kotlin.Pair

/**
 * The Adapter for the RecyclerView in the Profile Screen
 */
class UserProfileAdapter(val context: Context, val profileInfo: List<Pair<Int, String>>) : RecyclerView.Adapter<UserProfileAdapter.ProfileViewHolder>() {

    class ProfileViewHolder(cards: View) : RecyclerView.ViewHolder(cards)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.profile_info_item, parent, false)
        return ProfileViewHolder(view)
    }

    override fun getItemCount(): Int = profileInfo.size

    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
        // This local shadows the list property, so from here on profileInfo means the single pair
        // for this row.
        val profileInfo = profileInfo[position]

        // setText with an Int looks up a string resource, so first must be a valid string resource
        // id, not a number to display.
        holder.itemView.findViewById<TextView>(R.id.profileInfoTitle).setText(profileInfo.first)
        holder.itemView.findViewById<TextView>(R.id.profileInfoSubtitle).text = profileInfo.second

    }
}
