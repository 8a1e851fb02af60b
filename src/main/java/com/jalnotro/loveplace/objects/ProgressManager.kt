package com.jalnotro.loveplace.objects

import android.app.Dialog
import android.content.Context
import com.jalnotro.loveplace.R

object ProgressManager {
    private var dialog: Dialog? = null

    fun showProgress(context: Context) {
        try {
            // A dialog already shown is closed first, so hideProgress always reaches the one shown.
            hideProgress()
            dialog = Dialog(context, R.style.ProgressTheme)
            dialog?.setContentView(R.layout.layout_progress)
            // Not cancelable: the back button cannot close it; only hideProgress does.
            dialog?.setCancelable(false)
            dialog?.show()
        }
        catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    fun hideProgress() {
        // dismiss, unlike hide, releases the dialog's window; one whose screen is already gone
        // can't be dismissed and is only dropped.
        try {
            dialog?.dismiss()
        }
        catch (t: Throwable) {
            t.printStackTrace()
        }
        dialog = null
    }
}
