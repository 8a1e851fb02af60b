/*
 * Backs a photo editing grid whose first cell is an add button and whose other cells show the
 * user's photos loaded from the web service. Taps go to the `AddPhotoListener`: the add cell asks
 * for a new photo, and a photo cell asks for options on that photo.
 */
package com.jalnotro.loveplace.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.interfaces.AddPhotoListener
import com.jalnotro.lovewebservices.WsClient
import com.jalnotro.lovewebservices.objects.UserPhoto
import com.nowfal.kdroidext.kex.setVisible
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.layout_photo_add_item.view.*

class PhotoEditAdapter(var c: Context, var listener: AddPhotoListener) : RecyclerView.Adapter<PhotoEditAdapter.PhotoEditVH>() {

    var photos : MutableList<UserPhoto> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoEditVH {
        val view = LayoutInflater.from(c).inflate(R.layout.layout_photo_add_item, parent, false)
        return PhotoEditVH(view)
    }

    override fun getItemCount(): Int {
        // Adds one cell for the add button, so an empty list still shows one cell and 3 photos
        // give 4 cells.
        return photos.size + 1
    }

    override fun onBindViewHolder(holder: PhotoEditVH, position: Int) {

        // The first cell is the "add photo" button, the photos follow it
        if (position == 0) {
            holder.itemView.photoAdd.setVisible(true)
            holder.itemView.photoImage.setVisible(false)
            holder.itemView.photoEditCard.setOnClickListener {
                listener.onShouldAddNewPhoto()
            }
        } else {

            // Shifted by one for the add cell: position 1 binds `photos[0]` and position 3 binds
            // `photos[2]`.
            val photo = photos[position - 1]

            Picasso.get().load("${WsClient.baseUrl}getPhoto/${photo.photoName}").placeholder(R.drawable.placeholder).into(holder.itemView.photoImage)

            // Visibility is set in both branches because a holder can be recycled between the add
            // cell and a photo cell.
            holder.itemView.photoAdd.setVisible(false)
            holder.itemView.photoImage.setVisible(true)

            holder.itemView.photoEditCard.setOnClickListener {
                listener.onShouldShowPhotoOptions(photo)
            }

        }

    }

    class PhotoEditVH(itemView: View) : RecyclerView.ViewHolder(itemView)

}
