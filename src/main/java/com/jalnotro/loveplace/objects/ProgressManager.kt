package com.jalnotro.loveplace.objects

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar
import com.jalnotro.loveplace.R

object ProgressManager {
    private var dialog: Dialog? = null

    fun showProgress(context: Context) {
        try {
            // Each call replaces the stored dialog, so hideProgress reaches only the most recent
            // one.
            dialog = Dialog(context, R.style.ProgressTheme)
            dialog?.setContentView(R.layout.layout_progress)
            // Not cancelable: the back button cannot close it; only hideProgress does.
            dialog?.setCancelable(false)
            dialog?.findViewById<ProgressBar>(R.id.progressBar)
            dialog?.show()
        }
        catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    fun hideProgress() {
        dialog?.hide()
    }
}
