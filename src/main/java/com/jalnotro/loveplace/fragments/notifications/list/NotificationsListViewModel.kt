/*
 * Runs a notifications request off the main thread and keeps its latest result in a relay for the
 * list fragment to observe.
 */
package com.jalnotro.loveplace.fragments.notifications.list

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jalnotro.loveplace.base.BaseViewModel
import com.jalnotro.lovewebservices.objects.LoveNotification
import com.jalnotro.lovewebservices.objects.responses.NotificationsResponse

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

class NotificationsListViewModel : BaseViewModel() {

    /**
     * Starts with an empty list. A BehaviorRelay never terminates, so errors are handled in setup
     * instead.
     */
    var notifications: BehaviorRelay<List<LoveNotification>> = BehaviorRelay.createDefault(arrayListOf())

    fun setup(observable: Observable<NotificationsResponse>) {
        observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Results are delivered on the main thread, so the fragment's subscriber can touch
                // views directly.
                notifications.accept(it.result)
            }, {
                // On failure nothing is pushed, and the relay keeps its previous list.
                it.printStackTrace()
            })
            .addTo(rxBag)
    }

}
