/*
 * Lists OSM places as simple text cells, each showing the place's display name, and reports the
 * tapped place to the `PlacePickerListener`.
 */
package com.jalnotro.loveplace.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.interfaces.PlacePickerListener
import com.jalnotro.lovewebservices.objects.osm.OSMPlace

/**
 * `places` is read on each count and bind; assigning a new list changes the rows only after a
 * notify call.
 */
class PlacePickerAdapter(var c: Context, var places: List<OSMPlace>, var listener: PlacePickerListener) : RecyclerView.Adapter<PlacePickerAdapter.PlaceViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceViewHolder {
        val view = LayoutInflater.from(c).inflate(R.layout.layout_simple_cell, parent, false)
        return PlaceViewHolder(view)
    }

    override fun getItemCount(): Int {
        return places.size
    }

    override fun onBindViewHolder(holder: PlaceViewHolder, position: Int) {

        val place = places[position]

        holder.itemView.findViewById<TextView>(R.id.cellLabel).text = place.displayName

        // Captures this bind's place, so a recycled cell reports the place it currently shows.
        holder.itemView.setOnClickListener {
            listener.onPlacePicked(place)
        }

    }

    class PlaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
