/*
 * Holds the editable state of one travel as relays: start and end dates, a place name, and a map
 * coordinate. In init, each coordinate is turned into a place name, and canSave is built from the
 * two dates and that name. saveTravel reads the current relay values into a request and sends it.
 * It reports progress through loading, a good response through success, and any failure through
 * error.
 */
package com.jalnotro.loveplace.fragments.traveledit

import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jalnotro.loveplace.base.BaseViewModel
import com.jalnotro.loveplace.utils.ErrorModel
import com.jalnotro.lovewebservices.OSMClient
import com.jalnotro.lovewebservices.WsClient
import com.jalnotro.lovewebservices.objects.responses.WebServicesResponse
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TravelEditViewModel : BaseViewModel() {

    /**
     * Chooses the call in getSaveWs: null registers a new travel, while a value updates the travel
     * with that id.
     */
    var travelId: Int? = null

    //Data
    var startDate: BehaviorRelay<Date> = BehaviorRelay.createDefault<Date>(Date())
    var endDate: BehaviorRelay<Date> = BehaviorRelay.createDefault<Date>(Date())
    var location: BehaviorRelay<String> = BehaviorRelay.createDefault<String>("")
    /**
     * Unlike the other relays it has no default, so no lookup runs until a coordinate is accepted.
     */
    var locationCoordinate: BehaviorRelay<LatLng> = BehaviorRelay.create<LatLng>()

    //Actions
    var success: PublishRelay<Boolean> = PublishRelay.create()

    //UI Model
    var canSave: Observable<Boolean>

    init {


        // Each accepted coordinate is reverse-geocoded off the main thread, and its display name
        // becomes the location, which then drives canSave. A failed lookup is printed and skipped,
        // so later coordinates are still looked up; a place with no name counts as no place.
        locationCoordinate
            .flatMap { latLng ->
                OSMClient.webServices
                    .reverse(latLng.latitude, latLng.longitude)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError { it.printStackTrace() }
                    .onErrorResumeNext(Observable.empty())
            }
            .subscribe({ place ->
                location.accept(place.address?.displayName ?: "")
            }, { it.printStackTrace() })
            .addTo(rxBag)

        // combineLatest waits for all three relays; they all start with defaults, so it emits at
        // once, false until a name arrives.
        this.canSave = Observable.combineLatest(
            startDate, endDate, location,
            Function3 { st: Date, end: Date, placeName: String ->

                Log.e("canSave", st.toString())
                Log.e("canSave", end.toString())
                Log.e("canSave", placeName)
                // after is strict, so equal dates pass. For example, a start of tomorrow and an
                // end of today give false even with a name set.
                if (st.after(end)) {
                    return@Function3 false
                }
                placeName.isNotEmpty()
            }
        )
    }

    /**
     * loading turns on at subscribe and off on the first response or an error. A response whose
     * isSuccess is false goes to error with its message.
     */
    fun saveTravel() {
        getSaveWs()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { loading.accept(true) }
            .doOnNext { loading.accept(false) }
            .doOnError { loading.accept(false) }
            .subscribe({
                if (it.isSuccess()) {
                    success.accept(true)
                } else
                    error.accept(ErrorModel("Error", it.message ?: ""))
            }, {
                error.accept(ErrorModel("Error", it.localizedMessage ?: ""))
            })
            .addTo(rxBag)
    }

    /**
     * Builds one request map from the current relay values, then sends it to the update or the
     * register call.
     */
    private fun getSaveWs(): Observable<WebServicesResponse> {
        return try {
            // Only the day is sent, in the digits the server reads; the time of day is dropped.
            val df = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val request = java.util.HashMap<String, Any>()

            request["start"] = df.format(this.startDate.value)
            request["end"] = df.format(this.endDate.value)
            request["lat"] = this.locationCoordinate.value!!.latitude
            request["lng"] = this.locationCoordinate.value!!.longitude
            request["comments"] = ""

            if (travelId == null)
                WsClient.webServices.registerTravel(request)
            else {
                // Only the update request carries the id; a new travel is sent without one.
                request["id"] = this.travelId!!
                WsClient.webServices.updateTravel(request)
            }
        } catch (ex: Exception) {
            WsClient.webServices.registerTravel(HashMap())
        }
    }
}
