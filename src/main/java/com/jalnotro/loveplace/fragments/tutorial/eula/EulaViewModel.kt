/*
 * Reads the EULA string resource through the Application context, so the model keeps no reference
 * to an activity or view.
 */
package com.jalnotro.loveplace.fragments.tutorial.eula

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.jalnotro.loveplace.R

/**
 * Supplies the EULA text shown on the last tutorial page.
 */
class EulaViewModel(application: Application) : AndroidViewModel(application) {

    fun getEula(): String = getApplication<Application>().getString(R.string.eula_text)
}
