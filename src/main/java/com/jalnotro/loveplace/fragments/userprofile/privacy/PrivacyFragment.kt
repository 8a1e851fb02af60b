/*
 * Shows the privacy settings screen and wires its controls to local storage, to PrivacyViewModel
 * and to navigation. The view model is created in onViewCreated, before onActivityCreated uses it
 * to bind the hide checkbox in both directions; all subscriptions go into rxBag. Neither toggle is
 * stored when tapped. Only the menu Done item saves them: the biometric flag goes straight to
 * FastSave, and the privacy flag goes through saveNotificationsPrivacy, whose result decides
 * whether the activity closes.
 */
package com.jalnotro.loveplace.fragments.userprofile.privacy

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProviders

import com.appizona.yehiahd.fastsave.FastSave
import com.github.pwittchen.rxbiometric.library.validation.Preconditions
import com.google.firebase.auth.FirebaseAuth
import com.jakewharton.rxbinding2.widget.RxCompoundButton
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.activities.MainActivity
import com.jalnotro.loveplace.base.BaseFragment
import com.jalnotro.loveplace.fragments.userprofile.delete.list.DeleteListFragment
import com.jalnotro.loveplace.utils.showAlert
import com.nowfal.kdroidext.kex.replaceFragment

import io.reactivex.rxkotlin.addTo

import kotlinx.android.synthetic.main.fragment_privacy.*

class PrivacyFragment : BaseFragment() {

    override lateinit var viewModel: PrivacyViewModel

    companion object {
        fun newInstance() = PrivacyFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this the fragment never receives onCreateOptionsMenu or onOptionsItemSelected,
        // so the Done item and saving would be missing.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_privacy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so a configuration change reuses the same instance and its
        // profile request in init is not repeated.
        viewModel = ViewModelProviders.of(this).get(PrivacyViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.setTitle(R.string.privacy)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The biometric check needs API 23, hence the version guard; activity!! throws if the
            // fragment is detached here.
            privacyTouchIdCheckbox.isEnabled = Preconditions.hasBiometricSupport(activity!!)
        } else {
            privacyTouchIdCheckbox.isEnabled = false
        }

        // A stored true still shows as checked even when the box is disabled on a device without
        // biometrics.
        privacyTouchIdCheckbox.isChecked = FastSave.getInstance().getBoolean("biometric", false)

        // The relay is empty until the profile loads, so the box reads unchecked till then. Setting
        // isChecked here also fires checkedChanges below, so the pending value follows the loaded
        // one unless the user changes it.
        viewModel.notificationsPrivacy.subscribe {
            privacyHideCheckbox.isChecked = it
        }.addTo(rxBag)

        // checkedChanges emits the current state on subscribe, so the pending relay is filled at
        // once, not only after a tap.
        RxCompoundButton.checkedChanges(privacyHideCheckbox).subscribe {
            viewModel.notificationsPrivacy_new.accept(it)
        }.addTo(rxBag)

        privacyLogout.setOnClickListener(View.OnClickListener {
            try {
                FirebaseAuth.getInstance().signOut()
                val intent = Intent(activity, MainActivity::class.java)
                // Clearing the task means Back cannot return to screens of the signed-out user.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
            } catch (ex: Exception) {
                // An exception with no message still raises the alert, with an empty body.
                showAlert(getString(R.string.error), ex.localizedMessage ?: "")
            }
        })

        privacyDeleteAccount.setOnClickListener(View.OnClickListener {
            // Swaps the delete-account list into the activity's fragmentContainer.
            activity?.replaceFragment(DeleteListFragment.newInstance(), R.id.fragmentContainer, true)
        })

        privacyEula.setOnClickListener(View.OnClickListener {
            // Opens the policy page in whichever app handles ACTION_VIEW for web links.
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.websitepolicies.com/policies/view/POLICY_ID"))
            startActivity(browserIntent)
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_just_save, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handle item selection
        when (item?.itemId) {
            R.id.menuDone -> {
                // Stored locally before the server call, so it persists even if the privacy save
                // below fails.
                FastSave.getInstance().saveBoolean("biometric", privacyTouchIdCheckbox.isChecked)
                viewModel.saveNotificationsPrivacy {
                    // On failure the screen stays open with an alert, so the user can retry.
                    if (it) activity?.finish() else showAlert(getString(R.string.error), getString(R.string.preferences_save_fail))
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
