package com.jalnotro.loveplace.fragments.userprofile.privacy

import com.google.firebase.auth.FirebaseAuth
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jalnotro.loveplace.base.BaseViewModel
import com.jalnotro.lovewebservices.WsClient

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

class PrivacyViewModel : BaseViewModel() {

    /**
     * This holds the server value. notificationsPrivacy_new holds the checkbox state that gets
     * saved.
     */
    var notificationsPrivacy: BehaviorRelay<Boolean> = BehaviorRelay.createDefault<Boolean>(false)
    var notificationsPrivacy_new: BehaviorRelay<Boolean> = BehaviorRelay.createDefault<Boolean>(false)

    init {
        // Runs at construction. uid!! throws if no user is signed in.
        WsClient.webServices.getUserProfile(FirebaseAuth.getInstance().uid!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map { it.result!!.userProfile!!.user!!.notificationsPrivacy }
                .subscribe({
                    notificationsPrivacy.accept(it)
                }, Throwable::printStackTrace)
    }

    fun saveNotificationsPrivacy(callback: (Boolean) -> Unit) {
        WsClient.webServices.updatePrivacy(HashMap<String, Any>().apply {
            // Never null, because the relay was created with a default value.
            this["privacy"] = notificationsPrivacy_new.value!!
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    callback(it.isSuccess)
                }, {
                    it.printStackTrace()
                    // Errors report false, the same as an unsuccessful response.
                    callback(false)
                })
    }
}
