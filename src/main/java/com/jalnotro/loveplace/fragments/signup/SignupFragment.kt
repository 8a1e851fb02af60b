/*
 * Builds a signup form whose fields push their values into relays on SignupViewModel, and keeps
 * the signup button enabled only while the view model's canSignup stream allows it. On click, the
 * fragment registers the user, then signs in and opens the profile editor. The view model is
 * created in onViewCreated and must exist before onActivityCreated builds the form, because field
 * setup reads and writes its relays. All three subscriptions here are added to rxBag. The second
 * dropdown subscribes to the gender relay, so its options follow the first dropdown's choice.
 */
package com.jalnotro.loveplace.fragments.signup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import com.google.firebase.auth.FirebaseAuth
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.base.BaseFragment
import com.jalnotro.loveplace.fragments.userprofile.edit.ProfileEditFragment
import com.jalnotro.loveplace.objects.AuthManager
import com.jalnotro.loveplace.utils.SelectOption
import com.jalnotro.loveplace.utils.showAlert
import com.jalnotro.lovewebservices.WsClient
import com.nowfal.kdroidext.kex.replaceFragment
import com.thejuki.kformmaster.helper.FormBuildHelper
import com.thejuki.kformmaster.helper.date
import com.thejuki.kformmaster.helper.dropDown
import com.thejuki.kformmaster.helper.form
import com.thejuki.kformmaster.helper.text
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_signup.*

class SignupFragment : BaseFragment() {
    override lateinit var viewModel: SignupViewModel

    // Stays null until onActivityCreated builds the form.
    private var formBuilder: FormBuildHelper? = null

    companion object {
        fun newInstance(): SignupFragment = SignupFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_signup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment; the lateinit property throws if onActivityCreated runs before
        // this assignment.
        viewModel = ViewModelProviders.of(this).get(SignupViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.setTitle(R.string.signup)

        // The !! throws if the fragment has no activity at this point.
        formBuilder = activity!!.form(signupFormRecycler) {
            text {
                title = getString(R.string.signup_first_name)
                // Takes the first word of the signed-in display name, so "Ana Lopez" becomes
                // "Ana". It falls back to an empty string when there is no user or name.
                value = FirebaseAuth.getInstance().currentUser?.displayName?.split(" ")?.first()
                    ?: ""
                // Pushes the prefilled name at once, so the relay holds it even if the user never
                // edits the field.
                viewModel.name.accept(value)
                addValueObserver { newValue, _ ->
                    viewModel.name.accept(newValue)
                }
            }

            date {
                title = getString(R.string.signup_birthday)

                // Only non-null dates are forwarded; clearing the field leaves the last date in
                // the relay.
                addValueObserver { newValue, _ ->
                    newValue?.time?.let { date ->
                        viewModel.birthday.accept(date)
                    }
                }
            }
            dropDown<SelectOption> {
                title = getString(R.string.signup_gender)
                dialogTitle = getString(R.string.signup_gender)
                options =
                    arrayListOf(
                        SelectOption(getString(R.string.gender_man), 1),
                        SelectOption(getString(R.string.gender_woman), 2)
                    )

                // Sends the option's code, 1 or 2, or null when nothing is selected.
                addValueObserver { newValue, _ ->
                    viewModel.gender.accept(newValue?.value)
                }
            }
            dropDown<SelectOption> {
                title = getString(R.string.i_like)
                dialogTitle = getString(R.string.i_like)
                // The offered options depend on the selected gender
                viewModel.gender.subscribe { gender ->
                    options = when (gender) {
                        // With gender 1, women is code 1 and men is code 2. Any other gender,
                        // including null, gives men code 1 and women code 3. So switching gender
                        // away from 1 changes women from code 1 to code 3.
                        1 -> arrayListOf(
                            SelectOption(getString(R.string.sex_women), 1),
                            SelectOption(getString(R.string.sex_men), 2)
                        )
                        else -> {
                            arrayListOf(
                                SelectOption(getString(R.string.sex_men), 1),
                                SelectOption(getString(R.string.sex_women), 3)
                            )
                        }
                    }
                    // A chosen option is picked again by its label, so it keeps its meaning.
                    value = options?.firstOrNull { it.title == value?.title }
                }.addTo(rxBag)
                // Forwards the code of the chosen option, which depends on the gender table above.
                addValueObserver { newValue, _ ->
                    viewModel.iLike.accept(newValue?.value)
                }
            }
        }

        // The button's enabled state mirrors canSignup for as long as rxBag keeps this
        // subscription.
        viewModel.canSignup.subscribe { enabled ->
            signupButton.isEnabled = enabled
        }.addTo(rxBag)

        signupButton.setOnClickListener {
            // Sign-in runs only after a successful sign-up. A failed sign-up throws inside
            // flatMap, which routes to the error handler below.
            WsClient.webServices.signUp(viewModel.getSignupMap())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { registerResponse ->
                    if (registerResponse.isSuccess) {
                        // Sends an empty firebaseId when FirebaseAuth has no current user.
                        WsClient.webServices.signin(
                            hashMapOf("firebaseId" to (FirebaseAuth.getInstance().uid ?: ""))
                        )
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())

                    } else {
                        throw Exception(registerResponse.message ?: "Cannot sign up.")
                    }
                }
                .subscribe({
                    if (it.isSuccess) {
                        // Stores the signed-in user before replacing the container, so the profile
                        // editor can read it from AuthManager.
                        AuthManager.currentUser = it.result
                        activity?.replaceFragment(
                            ProfileEditFragment.newAccountInstance(),
                            R.id.fragmentContainer
                        )
                    } else {
                        // Shown when sign-up succeeded but sign-in reported failure.
                        showAlert("Error", it.message ?: "")
                    }
                }, { error ->
                    error.printStackTrace()
                    // Covers network errors and the exception thrown on a failed sign-up, which
                    // shows its server message or "Cannot sign up."
                    showAlert("Error", error.localizedMessage ?: "")
                })
                .addTo(rxBag)
        }
    }
}
