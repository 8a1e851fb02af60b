/*
 * An ad banner that hides itself and calls destroy once AuthManager.shouldRemoveBanner emits true,
 * logging any error from that stream; its subscription lasts from construction until the view is
 * detached from the window.
 */
package com.jalnotro.loveplace.base

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View

import com.jalnotro.loveplace.objects.AuthManager

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

import kr.docs.smartad.SmartAdBanner

class MySmartAdBanner(context: Context, attributeSet: AttributeSet) : SmartAdBanner(context, attributeSet) {

    var rxBag = CompositeDisposable()

    init {
        AuthManager.shouldRemoveBanner.subscribe(Consumer<Boolean> {
            if(it){
                visibility = View.GONE
                destroy()
            }
        }, Consumer<Throwable> {
            Log.e("MySmartBanner", "Impossibile ottenere lo stato di acquisto sul banner.", it)
        }).addTo(rxBag)
    }

    override fun onDetachedFromWindow() {
        // After dispose, a banner attached again does not listen again, since the subscription is
        // only made in init.
        rxBag.dispose()
        super.onDetachedFromWindow()
    }

}
