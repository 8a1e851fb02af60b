/*
 * Ties a fragment to its view model's shared loading and error relays: a true loading value shows
 * the progress overlay, false hides it, and each error raises an alert titled with the error
 * string and showing the error's message.
 */
package com.jalnotro.loveplace.base

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.objects.ProgressManager
import com.jalnotro.loveplace.utils.ErrorModel
import com.jalnotro.loveplace.utils.showAlert

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

/**
 * Subscriptions go into rxBag and stay active until the view is destroyed; onActivityCreated, which
 * makes them, runs again for each new view.
 */
abstract class BaseFragment : Fragment() {
    protected abstract val viewModel: BaseViewModel?
    val rxBag = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel?.loading?.subscribe(Consumer<Boolean> {
            if(it)
                // activity!! throws if the fragment is no longer attached when loading emits true.
                ProgressManager.showProgress(activity!!)
            else
                ProgressManager.hideProgress()
        })?.addTo(rxBag)

        viewModel?.error?.subscribe(Consumer<ErrorModel> {
            showAlert(getString(R.string.error), it.message)

        })?.addTo(rxBag)
    }

    override fun onDestroyView() {
        // clear disposes the current subscriptions but leaves the bag usable for the next view's;
        // dispose in onDestroy makes the bag reject anything added afterwards.
        rxBag.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        rxBag.dispose()
        super.onDestroy()
    }

}
