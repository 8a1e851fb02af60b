/*
 * Job factory for the Evernote job library: it builds an UpdateLocationJob for the "locationJob"
 * tag and returns null for any other tag, leaving that tag unhandled here.
 */
package com.jalnotro.loveplace.utils

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

class UpdateLocationCreator: JobCreator {

    companion object {
        const val LocationJob = "locationJob"
    }

    override fun create(tag: String): Job? {
        return if (tag == LocationJob) {
            UpdateLocationJob()
        } else null
    }
}
