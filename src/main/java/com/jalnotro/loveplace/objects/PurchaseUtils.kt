/*
 * Loads the in-app product details for four fixed product ids through RxBillingService and
 * publishes them on a relay. Two lookup tables map the same ids to an integer amount and to a
 * drawable. startPurchaseUtils must be called with an Activity before products holds anything
 * beyond its initial empty list. Subscribers to products get the latest list at once and then each
 * later one.
 */
package com.jalnotro.loveplace.objects

import android.app.Activity

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jalnotro.loveplace.R
import com.miguelbcr.io.rx_billing_service.RxBillingService
import com.miguelbcr.io.rx_billing_service.entities.ProductType
import com.miguelbcr.io.rx_billing_service.entities.SkuDetails

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

object PurchaseUtils {
    /**
     * Starts as an empty list so subscribers always get a value at once; each successful lookup
     * replaces the whole list.
     */
    var products: BehaviorRelay<List<SkuDetails>> = BehaviorRelay.createDefault(ArrayList())
    /**
     * Holds the billing subscription started by startPurchaseUtils.
     */
    val rxBag = CompositeDisposable()

    fun getCreditsMap(): Map<String, Int> {
        val toReturn = HashMap<String, Int>()
        with(toReturn) {
            put("loveplace.one", 5)
            put("loveplace.two", 15)
            put("loveplace.three", 40)
            put("loveplace.four", 100)
        }
        return toReturn
    }

    fun getImagesMap(): Map<String, Int> {
        val toReturn = HashMap<String, Int>()
        with(toReturn) {
            put("loveplace.one", R.drawable.purchase_one)
            put("loveplace.two", R.drawable.purchase_two)
            put("loveplace.three", R.drawable.purchase_three)
            put("loveplace.four", R.drawable.purchase_four)
        }
        return toReturn
    }

    fun startPurchaseUtils(activity: Activity) {
        // These ids are the keys of both maps above, so each returned SkuDetails can be looked up
        // in them by its id.
        val productIds = arrayListOf("loveplace.one", "loveplace.two", "loveplace.three", "loveplace.four")
        // The lookup runs on an io thread and results arrive on the main thread; a failure is only
        // printed and leaves products unchanged.
        val disposable = RxBillingService.getInstance(activity, false)
                .getSkuDetails(ProductType.IN_APP, productIds)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ products.accept(it) }, {
                    it.printStackTrace()
                })
        disposable.addTo(rxBag)
    }

}
