/*
 * Shows a credits dialog where the user can buy credit packs or, if their profile allows it, watch
 * a rewarded ad for free credits. onActivityCreated wires the views to shared streams: the credit
 * count in AuthManager, the product list in PurchaseUtils and the view model's success signal. A
 * product tap goes through onProductPurchase to the view model, and a successful purchase
 * refreshes credits and closes the dialog. A completed ad is reported to the server, then the
 * profile is reloaded, its credits published and the dialog closed.
 */
package com.jalnotro.loveplace.fragments.credits

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.adapters.PurchaseRecyclerAdapter
import com.jalnotro.loveplace.base.BaseDialogFragment
import com.jalnotro.loveplace.interfaces.PurchaseRecyclerListener
import com.jalnotro.loveplace.objects.AuthManager
import com.jalnotro.loveplace.objects.PurchaseUtils
import com.jalnotro.lovewebservices.WsClient
import com.miguelbcr.io.rx_billing_service.entities.SkuDetails
import com.nowfal.kdroidext.kex.setVisible

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_credits_dialog.view.*

import kr.docs.smartad.SmartAdAward

class CreditsDialogFragment : BaseDialogFragment(), PurchaseRecyclerListener, SmartAdAward.OnSmartAdAwardListener {
    private lateinit var viewModel: CreditsDialogViewModel

    companion object {
        fun newInstance() = CreditsDialogFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_credits_dialog, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view model must exist before setup and before the success subscription below use it.
        viewModel = ViewModelProviders.of(this).get(CreditsDialogViewModel::class.java)

        val layoutManager = LinearLayoutManager(activity)
        requireView().creditsRecyclerView.layoutManager = layoutManager

        viewModel.setup(this)

        AuthManager.credits.subscribe {
            requireView().creditsDialogLabel.text = String.format(
                getString(R.string.credits_number),
                it
            )
        }.addTo(rxBag)

        WsClient.webServices.getUserProfile(AuthManager.currentUser?.firebaseId ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // The free-credits button appears only when the profile explicitly enables
                    // rewarded video; a missing field or a failed request hides it.
                    requireView().creditsDialogFreeButton.setVisible(it?.result?.userProfile?.user?.rewardedVideoEnabled ?: false)
                },
                {
                    requireView().creditsDialogFreeButton.setVisible(false)
                }
            ).addTo(rxBag)

        requireView().creditsDialogCancelButton.setOnClickListener {
            dismissAllowingStateLoss()
        }

        requireView().creditsDialogFreeButton.setOnClickListener {
            // The outcome comes back to this fragment through onSmartAdAwardDone or
            // onSmartAdAwardFail.
            SmartAdAward.showAdWidthCallback(activity!!, 1, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", "", this)
        }

        // Products are listed from cheapest to most expensive
        PurchaseUtils.products
            .map { products ->
                products.sortedBy { it.priceAmountMicros() }
            }
            .subscribe {
                // The adapter is rebuilt on each product-list emission, and taps reach this
                // fragment through onProductPurchase.
                requireView().creditsRecyclerView.adapter = PurchaseRecyclerAdapter(activity!!, it, this)
            }.addTo(rxBag)

        viewModel.success.subscribe {
            // Only a true value triggers the refresh; false emissions are ignored and the dialog
            // stays open.
            if (it) {
                WsClient.webServices.getCredits()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            AuthManager.credits.accept(it.result)
                            // The dialog closes here and also on failure below, where the old
                            // credit total is left in place.
                            dismissAllowingStateLoss()
                        },
                        {
                            dismissAllowingStateLoss()
                        }
                    )
            }
        }.addTo(rxBag)
    }

    override fun onSmartAdAwardDone(adType: Int, isAwardShown: Boolean, isAwardClicked: Boolean) {
        // Nothing is sent and the dialog stays open when the ad was not shown.
        if (isAwardShown) {
            WsClient.webServices.watchAd()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap {
                    // The profile request runs only after watchAd emits; a watchAd error skips it
                    // and goes straight to the error branch.
                    WsClient.webServices.getUserProfile(AuthManager.currentUser?.firebaseId ?: "")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())

                }.subscribe(
                    {
                        it.result?.userProfile?.user?.let { user ->
                            AuthManager.credits.accept(user.credits)
                        }
                        dismissAllowingStateLoss()
                    },
                    {
                        it.printStackTrace()
                        dismissAllowingStateLoss()
                    }
                )
        }
    }

    /**
     * A failed ad leaves the dialog open with nothing changed.
     */
    override fun onSmartAdAwardFail(adType: Int) {
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, stretching the window to full width while its height follows the
        // content; a missing dialog or window throws.
        val params = dialog!!.window!!.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog!!.window!!.attributes = params
    }

    override fun onProductPurchase(skuDetails: SkuDetails) {
        // Only the SKU string goes to the view model, together with this fragment.
        viewModel.purchase(skuDetails.sku(), this)
    }
}
