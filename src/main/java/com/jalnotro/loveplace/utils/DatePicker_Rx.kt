/*
 * Wraps a DatePickerDialog in an Observable so callers can subscribe to the dates the user picks;
 * the fragment variant delegates to its activity. The dialog is built and shown on subscription,
 * preset to selectedDate and limited below by minDate.
 */
package com.jalnotro.loveplace.utils

import android.app.Activity
import android.app.DatePickerDialog
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.base.BaseFragment

import io.reactivex.Observable

import java.util.Calendar
import java.util.Date

fun Activity.pickDate(selectedDate: Date, minDate: Date): Observable<Date> {
    return Observable.create {
        val c = Calendar.getInstance()
        c.time = selectedDate

        val dpd = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            val c = Calendar.getInstance()
            c.set(Calendar.YEAR, year)
            c.set(Calendar.MONTH, month)
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // Only year, month and day are set, so the emitted Date keeps the time of day at which
            // the user confirmed.
            it.onNext(c.time)
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        dpd.datePicker.minDate = minDate.time
        dpd.window?.setWindowAnimations(R.style.dialog_animation_slide)
        dpd.show()
    }
}

fun BaseFragment.pickDate(selectedDate: Date, minDate: Date): Observable<Date> {
    // The !! throws if the fragment is not attached to an activity.
    return activity!!.pickDate(selectedDate, minDate)
}
