/*
 * Shows a full-screen dialog where typed text drives a place search, and a tap returns the chosen
 * place. onViewCreated prepares the list's layout manager. onActivityCreated subscribes to the
 * text field so that each pause in typing sends one search, and each result list gets a new
 * adapter. onResume stretches the dialog window. The adapter reports taps through onPlacePicked,
 * which closes the dialog and passes the place to the stored listener or, failing that, the parent
 * fragment.
 */
package com.jalnotro.loveplace.fragments.traveledit.locationpicker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.adapters.PlacePickerAdapter
import com.jalnotro.loveplace.base.BaseDialogFragment
import com.jalnotro.loveplace.interfaces.PlacePickerListener
import com.jalnotro.lovewebservices.OSMClient
import com.jalnotro.lovewebservices.objects.osm.OSMPlace
import com.nowfal.kdroidext.kex.setVisible
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class LocPickerFragment: BaseDialogFragment(), PlacePickerListener {
    companion object {
        /**
         * The listener receives the picked place; a dialog the system recreates reports to the
         * screen that showed it.
         */
        fun newInstance(listener: PlacePickerListener): LocPickerFragment {
            val f = LocPickerFragment()
            f.listener = listener
            return f
        }
    }

    /**
     * Held only in this field, not in the arguments bundle, so it is null in an instance the
     * system recreates.
     */
    private var listener: PlacePickerListener? = null

    private lateinit var viewModel: LocPickerViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_loc_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(LocPickerViewModel::class.java)
        val mLayoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.locPickerRecycler).layoutManager = mLayoutManager
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Ignore the initial emission and search only once typing pauses
        RxTextView.textChanges(requireView().findViewById<AppCompatEditText>(R.id.locPickerText))
            .skip(1)
            .throttleWithTimeout(1000, TimeUnit.MILLISECONDS)
            .switchMap {
                // A search starts each time typing pauses and replaces the one before. Results are
                // delivered on the main thread so the subscriber can update views; a failed search
                // is printed and skipped, so later typing searches again.
                OSMClient.webServices.search(it.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError { it.printStackTrace() }
                    .onErrorResumeNext(Observable.empty())
            }
            .subscribe({
                // A new adapter is built for every result list instead of updating one in place;
                // activity!! throws if the fragment is detached when results arrive.
                val adapter = PlacePickerAdapter(activity!!, it, this)
                requireView().findViewById<RecyclerView>(R.id.locPickerRecycler).adapter = adapter
                // Exactly one of the empty message and the list is visible: an empty result shows
                // the message, and any other result shows the list.
                requireView().findViewById<View>(R.id.locPickerEmpty).setVisible(it.isEmpty())
                requireView().findViewById<RecyclerView>(R.id.locPickerRecycler).setVisible(it.isNotEmpty())
            }, {
                // Reached only for errors outside the inner search, since search failures are
                // swallowed there; the subscription then ends and typing no longer searches.
                it.printStackTrace()
            })
            .addTo(rxBag)
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume; setting width and height to MATCH_PARENT makes the dialog fill the
        // screen instead of wrapping its content.
        val window = dialog!!.window
        val params = window!!.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog!!.window!!.attributes = params
    }

    override fun onPlacePicked(place: OSMPlace) {
        // The dialog is dismissed before the listener is called, and the state-loss variant avoids
        // an exception if state is already saved.
        dismissAllowingStateLoss()
        (listener ?: parentFragment as? PlacePickerListener)?.onPlacePicked(place)
    }
}
