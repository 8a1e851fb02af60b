/*
 * Loads the signed-in user's filter preferences from the web service into relays and sends edited
 * preferences back. setup fills the "actual" relays and builds the orientation choices from the
 * user's sex. agePair and orientationPair only emit once both of their sources have a value.
 * Nothing here fills the "_new" relays, so callers must set all four before savePrefs sends
 * anything. Results arrive on the main thread, on success or on the error relay that BaseViewModel
 * provides.
 */
package com.jalnotro.loveplace.fragments.filter

import android.content.Context

import com.google.firebase.auth.FirebaseAuth
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.base.BaseViewModel
import com.jalnotro.loveplace.utils.ErrorModel
import com.jalnotro.loveplace.utils.SelectOption
import com.jalnotro.lovewebservices.WsClient

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

class FilterViewModel : BaseViewModel() {
    //ACTUAL PREFS
    var minAge = BehaviorRelay.create<Int>()
    var maxAge = BehaviorRelay.create<Int>()
    var maxKms = BehaviorRelay.create<Int>()
    var orientation = BehaviorRelay.create<Int>()
    var orientations = BehaviorRelay.create<List<SelectOption>>()
    var success = PublishRelay.create<Boolean>()

    //LOCAL PREFS
    var minAge_new = BehaviorRelay.create<Int>()
    var maxAge_new = BehaviorRelay.create<Int>()
    var maxKms_new = BehaviorRelay.create<Int>()
    var orientation_new = BehaviorRelay.create<Int>()
    /**
     * combineLatest waits for both relays, then re-emits on any change of either; for example,
     * minAge 18 followed by maxAge 30 gives (18, 30), and a later maxAge 40 gives (18, 40).
     */
    var agePair = Observable.combineLatest(minAge, maxAge,
        BiFunction { t1: Int, t2: Int -> t1 to t2 }
    )
    var orientationPair = Observable.combineLatest(orientation, orientations,
        BiFunction { t1: Int, t2: List<SelectOption> -> t1 to t2 }
    )

    fun setup(context: Context) {
        // The request runs on the io scheduler and results are observed on the main thread, so
        // every relay here is fed on the main thread. Adding to rxBag ties the subscription to the
        // view model's disposal.
        WsClient.webServices.getUserProfile(FirebaseAuth.getInstance().uid.orEmpty())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe ({ response ->
                    if(response.isSuccess) {
                        val user = response.result?.userProfile?.user!!

                        minAge.accept(user.minimumAgePreferred)
                        maxAge.accept(user.maximumAgePreferred)
                        maxKms.accept(user.maximumKilometers)
                        orientation.accept(user.sexOrientation)

                        // The same label gets a different code depending on sex: women is 1 when
                        // sex is 1 but 3 otherwise, while men is 2 or 1. These are the codes that
                        // orientation is paired with in orientationPair.
                        if(user.sex == 1) {
                            orientations.accept(arrayListOf(
                                SelectOption(context.getString(R.string.sex_women), 1),
                                SelectOption(context.getString(R.string.sex_men), 2))
                            )
                        } else {
                            orientations.accept(arrayListOf(
                                SelectOption(context.getString(R.string.sex_men), 1),
                                SelectOption(context.getString(R.string.sex_women), 3))
                            )
                        }
                    } else {
                        error.accept(ErrorModel("Error", response.message.orEmpty()))
                    }
                }, {
                    error.accept(ErrorModel("Error", it.localizedMessage.orEmpty()))
                }).addTo(rxBag)

    }

    fun savePrefs() {
        // Until the profile has loaded, the local relays don't all hold a value: nothing is saved.
        if (listOf(orientation_new, minAge_new, maxAge_new, maxKms_new).any { !it.hasValue() }) return
        // These !! can't throw, because the hasValue check above returned early if any relay was
        // still empty.
        val request = hashMapOf<String, Any>(
            "sexOrientation" to orientation_new.value!!,
            "minimumAgePreferred" to minAge_new.value!!,
            "maximumAgePreferred" to maxAge_new.value!!,
            "maximumKilometers" to maxKms_new.value!!
        )

        WsClient.webServices.updateUserPreferences(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if(it.isSuccess) {
                    // success is a PublishRelay, so only observers already subscribed at this
                    // moment receive true, and later subscribers never see it.
                    success.accept(true)
                } else {
                    error.accept(ErrorModel("Error", it.message.orEmpty()))
                }
            }, {
                it.printStackTrace()
                error.accept(ErrorModel("Error", it.localizedMessage.orEmpty()))
            }).addTo(rxBag)
    }
}
