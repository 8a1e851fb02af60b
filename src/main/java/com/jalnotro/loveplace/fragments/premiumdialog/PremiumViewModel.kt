package com.jalnotro.loveplace.fragments.premiumdialog

import com.jakewharton.rxrelay2.PublishRelay
import com.jalnotro.loveplace.base.BaseViewModel
import com.jalnotro.loveplace.objects.AuthManager
import com.jalnotro.loveplace.utils.ErrorModel
import com.jalnotro.lovewebservices.WsClient

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Unlocks premium through the web service and then fetches the credit balance, so the balance is
 * requested only after a successful unlock. On success it updates AuthManager and emits true on
 * unlocked, and any failure goes to the inherited error relay.
 */
class PremiumViewModel : BaseViewModel() {

    var unlocked: PublishRelay<Boolean> = PublishRelay.create()

    fun unlockPremium() {
        WsClient.webServices.unlockPremium()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                if (it.isSuccess) {
                    return@flatMap WsClient.webServices.getCredits()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                } else {
                    // Throwing ends the chain and passes the server's message to the error
                    // consumer below, where a plain Exception's localizedMessage is that same
                    // message.
                    throw Exception(it.message ?: "")
                }
            }
            .subscribe({ wsResponse ->
                if (wsResponse.isSuccess) {
                    AuthManager.shouldRemoveBanner.accept(true)
                    AuthManager.credits.accept(wsResponse.result)
                    unlocked.accept(true)
                } else {
                    error.accept(ErrorModel("Error", wsResponse.message ?: ""))
                }
            }, {
                error.accept(ErrorModel("Error", it.localizedMessage ?: ""))
            })
    }

}
