/*
 * Loads the signed-in user's notifications-privacy flag from the web service and saves a changed
 * flag back. The request starts in init, runs on the io scheduler and delivers on the main thread,
 * and its disposables join rxBag. A load failure, including any missing level of the response,
 * goes to the error relay and leaves notificationsPrivacy empty, so later saves are refused.
 */
package com.jalnotro.loveplace.fragments.userprofile.privacy

import com.google.firebase.auth.FirebaseAuth
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jalnotro.loveplace.base.BaseViewModel
import com.jalnotro.loveplace.utils.ErrorModel
import com.jalnotro.lovewebservices.WsClient

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

class PrivacyViewModel : BaseViewModel() {

    /**
     * This holds the server value once loaded. notificationsPrivacy_new holds the checkbox state
     * that gets saved.
     */
    var notificationsPrivacy: BehaviorRelay<Boolean> = BehaviorRelay.create<Boolean>()
    /**
     * The default of false keeps value!! in the save request from ever seeing null.
     */
    var notificationsPrivacy_new: BehaviorRelay<Boolean> = BehaviorRelay.createDefault<Boolean>(false)

    init {
        // Throws at construction if no user is signed in.
        WsClient.webServices.getUserProfile(FirebaseAuth.getInstance().uid!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map { it.result!!.userProfile!!.user!!.notificationsPrivacy }
                .subscribe({
                    notificationsPrivacy.accept(it)
                }, {
                    error.accept(ErrorModel("Error", it.localizedMessage ?: ""))
                }).addTo(rxBag)
    }

    fun saveNotificationsPrivacy(callback: (Boolean) -> Unit) {
        // Until the server value has loaded, the box doesn't show it: saving it would overwrite it.
        if (!notificationsPrivacy.hasValue()) return callback(false)
        WsClient.webServices.updatePrivacy(HashMap<String, Any>().apply {
            this["privacy"] = notificationsPrivacy_new.value!!
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The response's own success flag decides the result, not just the absence of
                    // a network error.
                    callback(it.isSuccess)
                }, {
                    it.printStackTrace()
                    callback(false)
                }).addTo(rxBag)
    }
}
