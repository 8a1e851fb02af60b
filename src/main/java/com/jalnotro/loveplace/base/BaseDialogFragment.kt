/*
 * Gives every dialog fragment one CompositeDisposable, so its subscriptions end together when the
 * fragment is destroyed.
 */
package com.jalnotro.loveplace.base

import androidx.fragment.app.DialogFragment

import io.reactivex.disposables.CompositeDisposable

/**
 * The dialogs' counterpart of BaseFragment: subscriptions go into rxBag and stay active until
 * onDestroy.
 */
abstract class BaseDialogFragment : DialogFragment() {
    val rxBag = CompositeDisposable()

    override fun onDestroy() {
        // Disposed before super.onDestroy; RxJava disposes anything added to a disposed
        // CompositeDisposable at once.
        rxBag.dispose()
        super.onDestroy()
    }
}
