/*
 * Runs in-app credit purchases for the credits dialog. The billing service buys and consumes a
 * product, and only then is the web service asked to add the matching number of credits. The
 * result goes to success, or to the error relay through its ErrorModel. Both chains are added to
 * rxBag so they end with the view model.
 */
package com.jalnotro.loveplace.fragments.credits

import android.util.Log
import com.jakewharton.rxrelay2.PublishRelay
import com.jalnotro.loveplace.base.BaseViewModel
import com.jalnotro.loveplace.objects.AuthManager
import com.jalnotro.loveplace.objects.PurchaseUtils
import com.jalnotro.loveplace.utils.ErrorModel
import com.jalnotro.lovewebservices.WsClient
import com.miguelbcr.io.rx_billing_service.RxBillingService
import com.miguelbcr.io.rx_billing_service.entities.ProductType
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.UUID

class CreditsDialogViewModel: BaseViewModel() {

    var success = PublishRelay.create<Boolean>()

    fun setup(fragment: CreditsDialogFragment) {

        // Only logs whether in-app billing is supported, and nothing else reads the result, so a
        // failure here does not block purchase.
        RxBillingService.getInstance(fragment, false)
            .isBillingSupported(ProductType.IN_APP)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.e("BillingSup", it.toString())
            }, {
                it.printStackTrace()
            }).addTo(rxBag)
    }

    fun purchase(productId: String, fragment: CreditsDialogFragment) {
        RxBillingService.getInstance(fragment, false)
            .purchaseAndConsume(ProductType.IN_APP, productId, UUID.randomUUID().toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                val args = HashMap<String, Int>()
                // getValue throws for a product id missing from the credits map, and inside
                // flatMap that exception goes to the error branch below.
                args["credits"] = PurchaseUtils.getCreditsMap().getValue(productId)
                WsClient.webServices.addCredits(args)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
            }
            .subscribe({
                if (it.isSuccess) {
                    // this product also removes the ad banner
                    if (productId == "loveplace.four")
                        AuthManager.shouldRemoveBanner.accept(true)
                    success.accept(true)
                }
                else error.accept(ErrorModel("Error", it.message ?: ""))
            }, {
                error.accept(ErrorModel("Error", it.localizedMessage))
                it.printStackTrace()
            }).addTo(rxBag)
    }
}
