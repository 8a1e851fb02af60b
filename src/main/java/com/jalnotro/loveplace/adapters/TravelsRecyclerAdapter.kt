package com.jalnotro.loveplace.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.base.BaseFragment
import com.jalnotro.loveplace.interfaces.TravelsRecyclerListener
import com.jalnotro.loveplace.utils.staticMapUrl
import com.jalnotro.lovewebservices.OSMClient
import com.jalnotro.lovewebservices.objects.UserTravel
import com.squareup.picasso.Picasso

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.text.DateFormat

/**
 * The Adapter for the RecyclerView that shows the user the travels they have posted.
 */
class TravelsRecyclerAdapter(var fragment: BaseFragment, var listener: TravelsRecyclerListener) : RecyclerView.Adapter<TravelsRecyclerAdapter.TravelViewHolder>() {

    /**
     * getItemCount and onBindViewHolder read this list directly, so a replacement list is shown
     * only once the adapter is notified of the change.
     */
    var travels: List<UserTravel> = ArrayList()

    class TravelViewHolder(card: View) : RecyclerView.ViewHolder(card) {
        /** The place name request of the travel bound last. */
        var placeName: Disposable? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TravelViewHolder {
        val view = LayoutInflater.from(fragment.activity).inflate(R.layout.travel_card_item, parent, false)
        return TravelViewHolder(view)
    }

    override fun getItemCount(): Int = travels.size

    override fun onBindViewHolder(holder: TravelViewHolder, position: Int) {
        val travel = travels[position]

        // Picasso loads the static map for this travel's coordinates into the card image
        // asynchronously.
        val map = Picasso.get().load(staticMapUrl(travel.latitude, travel.longitude))
        map.into(holder.itemView.findViewById<ImageView>(R.id.travelCard_map))


        // The place name is fetched off the main thread on every bind and written on the main
        // thread when the reply arrives; binding the holder again drops the earlier request, and
        // the screen's end drops them all. On error, only the stack trace is printed and the text
        // stays as it was.
        holder.placeName?.let { fragment.rxBag.remove(it) }
        holder.placeName = OSMClient.webServices.reverse(travel.latitude, travel.longitude)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { item ->
                            holder.itemView.findViewById<TextView>(R.id.travelCard_destination).text = item.address?.displayName + ", " + item.address?.country
                        },
                        { error ->
                            error.printStackTrace()
                        }
                ).addTo(fragment.rxBag)

        // Uses the default locale's short date style. The two dates are joined as "start - end".
        val dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT)
        holder.itemView.findViewById<TextView>(R.id.travelCard_dates).text = dateFormatter.format(travel.startDate) + " - " + dateFormatter.format(travel.endDate)

        // The click listeners are set again on every bind, so each one captures the travel at this
        // position.
        holder.itemView.findViewById<LinearLayout>(R.id.cardView_main).setOnClickListener {
            listener.onShouldOpenTravel(travel)
        }

        holder.itemView.findViewById<ImageButton>(R.id.travelCard_edit).setOnClickListener {
            listener.onShouldEditTravel(travel)
        }

        holder.itemView.findViewById<ImageButton>(R.id.travelCard_delete).setOnClickListener {
            listener.onShouldDeleteTravel(travel)
        }
    }
}
