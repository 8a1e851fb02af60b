/*
 * Shows the EULA text from EulaViewModel and forwards every state of its switch to an
 * EulaListener. The listener comes from newInstance or, failing that, from the hosting activity.
 * If it comes from the activity, the activity must implement EulaListener or the cast throws
 * ClassCastException. The switch subscription lives in rxBag from onActivityCreated until
 * onDestroyView clears it.
 */
package com.jalnotro.loveplace.fragments.tutorial.eula

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.jakewharton.rxbinding2.widget.RxCompoundButton
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.interfaces.EulaListener

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

class EulaFragment : Fragment() {

  /**
   * Set by newInstance; a fragment the system recreates listens through its activity.
   */
  lateinit var listener: EulaListener

  private lateinit var viewModel: EulaViewModel

  private val rxBag = CompositeDisposable()

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_eula, container, false)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    viewModel = ViewModelProviders.of(this).get(EulaViewModel::class.java)
    // The isInitialized check keeps a listener that newInstance already set and only falls back to
    // the activity when none exists.
    if (!::listener.isInitialized) listener = activity as EulaListener

    requireView().findViewById<TextView>(R.id.eulaLabel).text = viewModel.getEula()

    // checkedChanges emits the switch's current state as soon as it is subscribed and then each
    // toggle, so the listener also hears the starting value.
    RxCompoundButton.checkedChanges(requireView().findViewById<Switch>(R.id.eulaSwitch))
      .subscribe { listener.onEulaChanged(it) }
      .addTo(rxBag)
  }

  override fun onDestroyView() {
    // clear rather than dispose keeps the bag usable, so a recreated view can add a new
    // subscription.
    rxBag.clear()
    super.onDestroyView()
  }

  companion object {
    fun newInstance(listener: EulaListener) = EulaFragment().apply { this.listener = listener }
  }

}
