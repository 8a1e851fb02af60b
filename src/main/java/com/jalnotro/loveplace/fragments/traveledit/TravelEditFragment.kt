/*
 * Runs the screen for creating or editing a travel. It fills the TravelEditViewModel relays from
 * an optional UserTravel, binds those relays to the labels, the map marker and the save button,
 * and sends input from the date pickers and the place picker back into them. The map subscription
 * starts only when getMapAsync delivers the map. The other bindings run in onActivityCreated,
 * after viewModel has been set in onViewCreated. Every subscription is added to rxBag, and a
 * successful save shows a toast, notifies reloadListener and calls popFragment on the activity.
 */
package com.jalnotro.loveplace.fragments.traveledit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.jakewharton.rxbinding2.view.RxView
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.base.BaseFragment
import com.jalnotro.loveplace.fragments.traveledit.locationpicker.LocPickerFragment
import com.jalnotro.loveplace.interfaces.PlacePickerListener
import com.jalnotro.loveplace.interfaces.ReloadListener
import com.jalnotro.loveplace.utils.pickDate
import com.jalnotro.lovewebservices.objects.UserTravel
import com.jalnotro.lovewebservices.objects.osm.OSMPlace
import com.nowfal.kdroidext.kex.popFragment

import io.reactivex.rxkotlin.addTo

import java.text.DateFormat
import java.util.Date

class TravelEditFragment : BaseFragment(), PlacePickerListener {

    /**
     * Assigned in onViewCreated, so reading it before that throws
     * UninitializedPropertyAccessException.
     */
    public override lateinit var viewModel: TravelEditViewModel
    var googleMap: GoogleMap? = null
    var reloadListener: ReloadListener? = null
    var travel: UserTravel? = null

    companion object {
        /**
         * A null travel leaves the view model at its defaults, which means a new travel. Both
         * values are set straight on the instance instead of going through fragment arguments.
         */
        fun newInstance(travel: UserTravel? = null, listener: ReloadListener? = null): TravelEditFragment {
            val f = TravelEditFragment()
            f.travel = travel
            f.reloadListener = listener
            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_travel_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(TravelEditViewModel::class.java)

        val mapFragment = childFragmentManager.findFragmentById(R.id.newTravelMap)
                as SupportMapFragment
        // The callback can arrive after onActivityCreated, so coordinates pushed earlier reach the
        // map only if locationCoordinate replays its last value.
        mapFragment.getMapAsync { googleMap ->
            this.googleMap = googleMap
            // Move the camera and marker to every new coordinate
            val disposable = viewModel.locationCoordinate.subscribe {
                // Null coordinates are skipped. clear() removes the previous marker so only one is
                // ever shown, and the camera zooms to level 12.
                it?.let {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(it, 12.0f))
                    googleMap.clear()
                    googleMap.addMarker(MarkerOptions().position(it).title("Location"))
                }
            }
            disposable.addTo(rxBag)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<LinearLayout>(R.id.newTravelLocation)
                .setOnClickListener {
                    LocPickerFragment.newInstance(this).show(childFragmentManager, "loc_picker")
                }

        // Pushed before the label subscriptions below are made, so an edited travel's id, dates
        // and coordinate become the starting state.
        travel?.let {
            viewModel.travelId = it.id
            viewModel.startDate.accept(it.startDate)
            viewModel.endDate.accept(it.endDate)
            viewModel.locationCoordinate.accept(LatLng(it.latitude, it.longitude))
        }

        viewModel.location.subscribe {
            requireView().findViewById<TextView>(R.id.newTravelLocationDetail).also { tv ->
                tv.text = if (it.isEmpty()) "-" else it
            }
        }.addTo(rxBag)

        viewModel.startDate.subscribe {
            val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
            requireView().findViewById<TextView>(R.id.newTravelStartDetail).also { tv ->
                tv.text = dateFormat.format(it)
            }
            // Keep the end date from falling before the start date
            if (viewModel.endDate.value!! < it)
                viewModel.endDate.accept(it)
        }.addTo(rxBag)

        viewModel.endDate.subscribe {
            val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
            requireView().findViewById<TextView>(R.id.newTravelEndDetail).also { tv ->
                tv.text = dateFormat.format(it)
            }
        }.addTo(rxBag)

        viewModel.canSave.subscribe {
            requireView().findViewById<FloatingActionButton>(R.id.newTravelSaveButton).also { b ->
                b.isEnabled = it
            }
        }.addTo(rxBag)

        // flatMap starts one picker per click; the picked date goes back into the relay, which
        // updates the label.
        RxView.clicks(requireView().findViewById(R.id.newTravelStart))
                .flatMap {
                    // Opens on the current start date or today. The second argument is the current
                    // time here, while the end picker passes the chosen start date.
                    pickDate(viewModel.startDate.value ?: Date(), Date())
                }.subscribe {
                    viewModel.startDate.accept(it)
                }
                .addTo(rxBag)

        RxView.clicks(requireView().findViewById(R.id.newTravelEnd))
                .flatMap {
                    pickDate(viewModel.endDate.value ?: Date(), viewModel.startDate.value ?: Date())
                }.subscribe {
                    viewModel.endDate.accept(it)
                }
                .addTo(rxBag)

        // Each success emission shows a toast, asks the listener to reload, then leaves the
        // screen.
        viewModel.success.subscribe {
            Toast.makeText(activity, getString(R.string.travel_saved), Toast.LENGTH_SHORT).show()
            reloadListener?.onShouldReload()
            activity?.popFragment()
        }.addTo(rxBag)

        requireView().findViewById<FloatingActionButton>(R.id.newTravelSaveButton).also {
            it.setOnClickListener {
                // Only reachable while canSave has enabled the button.
                viewModel.saveTravel()
            }
        }

    }

    override fun onPlacePicked(place: OSMPlace) {
        val latitude = place.lat.toDouble()
        val longitude = place.lng.toDouble()
        // Goes through the map subscription, which moves the camera and marker.
        viewModel.locationCoordinate.accept(LatLng(latitude, longitude))
    }
}
