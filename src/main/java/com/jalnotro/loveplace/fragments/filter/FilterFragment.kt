/*
 * Shows the search filter dialog. It fills the age, distance and orientation widgets from the view
 * model's stored values and sends each user edit back through the matching *_new relay. Save asks
 * the view model to store the values. On a true success the dialog shows a toast, tells the reload
 * listener and closes. The reload listener is kept only in a field set by newInstance.
 */
package com.jalnotro.loveplace.fragments.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSpinner
import androidx.lifecycle.ViewModelProviders
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.base.BaseDialogFragment
import com.jalnotro.loveplace.interfaces.ReloadListener
import io.reactivex.rxkotlin.addTo

class FilterFragment : BaseDialogFragment() {

    private lateinit var viewModel: FilterViewModel
    private var listener: ReloadListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_filter, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view model is scoped to this dialog, while setup receives the hosting activity.
        viewModel = ViewModelProviders.of(this).get(FilterViewModel::class.java)
        viewModel.setup(activity!!)

        // These three streams only seed the widgets with stored values, and the listeners further
        // down carry the user's changes.
        viewModel.agePair
            .subscribe {
                // Start values are set in builder style and take effect through apply().
                requireView().findViewById<CrystalRangeSeekbar>(R.id.searchAgeSeekBar)
                    .setMinStartValue(it.first.toFloat())
                    .setMaxStartValue(it.second.toFloat())
                    .apply()
            }
            .addTo(rxBag)

        viewModel.maxKms
            .subscribe {
                requireView().findViewById<CrystalSeekbar>(R.id.searchDistanceSeekBar)
                    .setMinStartValue(it.toFloat())
                    .apply()
            }
            .addTo(rxBag)

        viewModel.orientationPair
            .subscribe {
                // it.second holds the choices shown in the spinner and it.first holds the stored
                // orientation value.
                val orientationsAdapter = ArrayAdapter(activity!!, R.layout.spinner_item, it.second)
                requireView().findViewById<AppCompatSpinner>(R.id.searchSexSpinner).adapter = orientationsAdapter
                // Selects the entry whose value matches the stored one. For items with values 1
                // and 2 and a stored value of 2, index 1 is selected. With no match the spinner
                // keeps its default entry.
                for ((index, value) in it.second.withIndex()) {
                    if (value.value == it.first)
                        requireView().findViewById<AppCompatSpinner>(R.id.searchSexSpinner).setSelection(index)

                }
                // Seeds the relay with the stored value, so saving without touching the spinner
                // keeps the current orientation.
                viewModel.orientation_new.accept(it.first)
                requireView().findViewById<AppCompatSpinner>(R.id.searchSexSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }

                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // position indexes the same list given to the adapter, so it maps straight
                        // back to that item's value.
                        viewModel.orientation_new.accept(it.second[position].value)
                    }
                }
            }
            .addTo(rxBag)

        requireView().findViewById<CrystalRangeSeekbar>(R.id.searchAgeSeekBar).setOnRangeSeekbarChangeListener { minValue, maxValue ->
            requireView().findViewById<TextView>(R.id.searchAgeFeedback).text = getString(R.string.preferences_age, minValue.toInt(),maxValue.toInt())
            // toInt truncates the float range, so 25.9 is stored as 25, the same number shown in
            // the feedback text.
            viewModel.minAge_new.accept(minValue.toInt())
            viewModel.maxAge_new.accept(maxValue.toInt())
        }
        requireView().findViewById<CrystalSeekbar>(R.id.searchDistanceSeekBar).setOnSeekbarChangeListener{
            requireView().findViewById<TextView>(R.id.searchDistanceFeedback).text = getString(R.string.preferences_distance, it.toInt())
            viewModel.maxKms_new.accept(it.toInt())
        }

        requireView().findViewById<Button>(R.id.searchCancelButton).setOnClickListener {
            dismissAllowingStateLoss()
        }

        requireView().findViewById<Button>(R.id.searchSaveButton).setOnClickListener {
            // The dialog stays open until success emits true. A false value leaves it open.
            viewModel.savePrefs()
        }

        viewModel.success
            .subscribe {
                if (it) {
                    Toast.makeText(activity!!, getString(R.string.preferences_updated), Toast.LENGTH_SHORT).show()
                    // A dialog the system recreates reaches the screen that showed it instead.
                    (listener ?: parentFragment as? ReloadListener)?.onShouldReload()
                    dismissAllowingStateLoss()
                }
            }
            .addTo(rxBag)
    }

    override fun onResume() {
        super.onResume()

        // Widens the dialog to the full screen width while its height follows the content.
        val params = dialog!!.window!!.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog!!.window!!.attributes = params
    }

    companion object {
        fun newInstance(listener: ReloadListener): FilterFragment {
            val fragment = FilterFragment()
            // The listener lives only in this field and not in the fragment arguments, so an
            // instance the system recreates starts with it null.
            fragment.listener = listener
            return fragment
        }
    }
}
