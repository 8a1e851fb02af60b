/*
 * Hosts the privacy screen: each onCreate inflates activity_privacy and places a new
 * PrivacyFragment into its fragmentContainer view.
 */
package com.jalnotro.loveplace.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.fragments.userprofile.privacy.PrivacyFragment
import com.nowfal.kdroidext.kex.replaceFragment

class PrivacyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        replaceFragment(PrivacyFragment.newInstance(), R.id.fragmentContainer)
    }
}
