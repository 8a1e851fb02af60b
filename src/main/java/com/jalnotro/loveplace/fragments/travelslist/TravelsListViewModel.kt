/*
 * Loads and deletes the user's travels through the web service and publishes the results to relays
 * the fragment observes. downloadTravels chains two requests: the credits response is pushed into
 * AuthManager.credits, and then the future-travels request runs and its list goes into travels.
 * deleteTravel sends the travel id and asks the given listener to reload on success. Both
 * unsuccessful responses and thrown errors become an ErrorModel on the inherited error relay.
 */
package com.jalnotro.loveplace.fragments.travelslist

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jalnotro.loveplace.base.BaseViewModel
import com.jalnotro.loveplace.interfaces.ReloadListener
import com.jalnotro.loveplace.objects.AuthManager
import com.jalnotro.loveplace.utils.ErrorModel
import com.jalnotro.lovewebservices.WsClient
import com.jalnotro.lovewebservices.objects.UserTravel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.HashMap

class TravelsListViewModel : BaseViewModel() {
    var travels: BehaviorRelay<List<UserTravel>> = BehaviorRelay.createDefault(ArrayList())

    fun downloadTravels() {
        // Refresh the user's credits, then load the upcoming travels
        WsClient.webServices.getCredits()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                // The credits result is published as received, and the travels request starts only
                // after the credits response arrives; if either request throws, control skips to
                // the error handler below.
                AuthManager.credits.accept(it.result)
                WsClient.webServices.getFutureTravels()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
            }
            .subscribe({
                if (it.isSuccess) {
                    // A successful response with a null result is published as an empty list, so
                    // the fragment shows its empty view.
                    travels.accept(it.result ?: ArrayList())
                } else {
                    error.accept(ErrorModel("Error", it.message ?: ""))
                }
            }, {
                error.accept(ErrorModel("Error", it.localizedMessage ?: ""))
            }).addTo(rxBag)
    }

    fun deleteTravel(travel: UserTravel, listener: ReloadListener) {
        val request = HashMap<String, Any>()
        request["travelId"] = travel.id
        WsClient.webServices.deleteTravel(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.isSuccess) {
                    listener.onShouldReload()
                } else {
                    error.accept(ErrorModel("Error", it.message ?: ""))
                }
            }, {
                error.accept(ErrorModel("Error", it.localizedMessage ?: ""))
            }).addTo(rxBag)
    }
}
