/*
 * Chooses which edit screen to host from the "editType" extra: "profile" loads ProfileEditFragment
 * and "signup" loads SignupFragment, both into R.id.fragmentContainer.
 */
package com.jalnotro.loveplace.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.fragments.signup.SignupFragment
import com.jalnotro.loveplace.fragments.userprofile.edit.ProfileEditFragment
import com.nowfal.kdroidext.kex.replaceFragment

class EditActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)
        // Any other or missing value matches neither branch, so the container is left empty.
        if (intent.getStringExtra("editType") == "profile") {
            replaceFragment(ProfileEditFragment.newInstance(), R.id.fragmentContainer)
        } else if (intent.getStringExtra("editType") == "signup") {
            replaceFragment(SignupFragment.newInstance(), R.id.fragmentContainer)
        }
    }
}
