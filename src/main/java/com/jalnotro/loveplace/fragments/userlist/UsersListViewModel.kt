/*
 * Loads the user cards for a list screen. Once location permission is granted, each location
 * update triggers one web request, its result is pushed into users, and fetched becomes true on
 * any outcome. The request depends on travel and futureDate: a travel lookup, a nearby search for
 * another date, or a status update that reports the current position. showEmptyMessage is derived
 * from both relays. setup also refreshes the shared credit count on its own.
 */
package com.jalnotro.loveplace.fragments.userlist

import android.Manifest
import android.annotation.SuppressLint
import android.text.format.DateUtils
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jalnotro.loveplace.base.BaseViewModel
import com.jalnotro.loveplace.objects.AuthManager
import com.jalnotro.loveplace.objects.LocationManager
import com.jalnotro.loveplace.utils.ErrorModel
import com.jalnotro.lovewebservices.WsClient
import com.jalnotro.lovewebservices.objects.UserCard
import com.patloew.rxlocation.RxLocation
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.SerialDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UsersListViewModel: BaseViewModel() {
    /**
     * Starts as an empty list, so observers get a value at once. Each successful response replaces
     * it wholesale, and a null result becomes an empty list.
     */
    var users = BehaviorRelay.createDefault<List<UserCard>>(arrayListOf())
    /**
     * Defaults to the current moment, so unless a caller changes it before setup the today branch
     * is taken.
     */
    var futureDate = Date()
    var fetched = BehaviorRelay.createDefault(false)
    /**
     * The running location chain: each setup replaces it, so only the latest parameters fetch.
     */
    private val locationUpdates = SerialDisposable().also { rxBag.add(it) }

    /**
     * Both sources have defaults, so this emits false right away. It turns true only after a
     * response or error has arrived and the list is empty.
     */
    var showEmptyMessage: Observable<Boolean> = Observable.combineLatest(users, fetched,
        BiFunction<List<UserCard>, Boolean, Boolean> { u, f -> u.isEmpty() && f } )

    @SuppressLint("MissingPermission")
    fun setup(fragment: UsersListFragment, travel: Pair<Int, Boolean>? = null){
        // Requires the fragment to be attached to an activity, because the non-null assertion
        // throws otherwise.
        RxPermissions(fragment.activity!!)
            .request(Manifest.permission.ACCESS_FINE_LOCATION)
            .flatMap {granted ->
                if(granted){
                    RxLocation(fragment.activity!!)
                        .location()
                        .updates(LocationManager.locationRequest)
                }else{
                    // Throwing inside flatMap ends the chain and routes to the error handler
                    // below, which still marks fetched.
                    throw Exception("Missing location permissions")
                }
            }
            .flatMap { location ->
                LocationManager.userLat = location.latitude
                LocationManager.userLng = location.longitude
                // flatMap keeps earlier inner requests running, so every location update issues
                // another request and each response replaces users as it arrives.
                return@flatMap (if (travel != null){
                    val arguments = HashMap<String, Any>()
                    arguments["travelId"] = travel.first
                    // Needs a signed-in user with a firebase id, because either assertion throws
                    // otherwise.
                    arguments["userId"] = AuthManager.currentUser!!.firebaseId!!
                    arguments["showTravelers"] = travel.second
                    WsClient.webServices.findUsersByTravel (arguments)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                }else{
                    // Any date other than today, whether past or future, goes to the nearby-future
                    // search.
                    if(!DateUtils.isToday(futureDate.time)){
                        val arguments = HashMap<String, Any>()
                        arguments["lat"] = location.latitude
                        arguments["lng"] = location.longitude
                        // The date is sent as year-month-day in the digits the server reads, for
                        // example 2 March becomes "-03-02" after the year.
                        arguments["date"] = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(futureDate)

                        WsClient.webServices.findNearbyFutureUsers(arguments)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                    }else{
                        val arguments = HashMap<String, Any>()
                        arguments["lat"] = location.latitude
                        arguments["lng"] = location.longitude
                        // For today the position is reported, and the response's result supplies
                        // the list.
                        WsClient.webServices.updateUserStatus(arguments)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                    }
                })
            }
            .subscribe(
                { response ->
                    fetched.accept(true)

                    if(response.isSuccess){
                        users.accept(response.result ?: arrayListOf())
                    }else{
                        error.accept(ErrorModel("Error", response.message ?: ""))
                    }
            }, { error ->
                fetched.accept(true)
                this.error.accept(ErrorModel("Error", error.localizedMessage))
            })
            .let { locationUpdates.set(it) }

        // Runs once per setup, apart from the permission and location chain. Failures are
        // swallowed, so the credit count stays as it was.
        WsClient.webServices.getCredits()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                AuthManager.credits.accept(it.result)
            }, {
                //Ignore
            })
    }
}
