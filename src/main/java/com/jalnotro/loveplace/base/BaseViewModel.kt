/*
 * Holds the state shared by every screen's view model: loading starts at false and replays its
 * latest value to each new subscriber, while error only delivers errors emitted after subscribing.
 */
package com.jalnotro.loveplace.base

import androidx.lifecycle.ViewModel

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jalnotro.loveplace.utils.ErrorModel

import io.reactivex.disposables.CompositeDisposable

abstract class BaseViewModel : ViewModel() {
    var rxBag = CompositeDisposable()

    var loading: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    var error: PublishRelay<ErrorModel> = PublishRelay.create()

    override fun onCleared() {
        rxBag.dispose()
        super.onCleared()
    }
}
