/*
 * Requests the delete reasons once, when the view model is created. The request runs on an IO
 * thread, and its results are delivered on the main thread. The list goes into `reasons`, which
 * replays it to later subscribers.
 */
package com.jalnotro.loveplace.fragments.userprofile.delete.list

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jalnotro.loveplace.base.BaseViewModel
import com.jalnotro.lovewebservices.WsClient
import com.jalnotro.lovewebservices.objects.DeleteReason
import com.jalnotro.loveplace.utils.ErrorModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

class DeleteListViewModel : BaseViewModel() {

    var reasons : BehaviorRelay<List<DeleteReason>> = BehaviorRelay.create()

    init {
        WsClient.webServices.getDeleteReasons()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ reasons.accept(it.result) },
                           { error.accept(ErrorModel("Error", it.localizedMessage ?: "")) })
                .addTo(rxBag)
    }

}
