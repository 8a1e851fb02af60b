/*
 * Runs the profile editor screen: a horizontal strip of the user's photos above a form of text
 * fields and drop-downs, all bound to a ProfileEditViewModel. Each form element subscribes to a
 * view-model stream to show the stored value, and pushes edits into the matching "_new" relay,
 * from which the view model builds the save request. The photo flows chain a picker choice, a
 * web-service call and a fresh profile fetch, then push the returned photo list into
 * viewModel.photos, which feeds the adapter. onViewCreated must create the view model and adapter
 * before onActivityCreated subscribes to them, and every subscription is added to rxBag.
 */
package com.jalnotro.loveplace.fragments.userprofile.edit

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.activities.MainActivity
import com.jalnotro.loveplace.adapters.PhotoEditAdapter
import com.jalnotro.loveplace.base.BaseFragment
import com.jalnotro.loveplace.interfaces.AddPhotoListener
import com.jalnotro.loveplace.objects.AuthManager
import com.jalnotro.loveplace.utils.SelectOption
import com.jalnotro.loveplace.utils.showAlert
import com.jalnotro.loveplace.utils.showPicker
import com.jalnotro.lovewebservices.WsClient
import com.jalnotro.lovewebservices.objects.UserPhoto
import com.miguelbcr.ui.rx_paparazzo2.RxPaparazzo
import com.miguelbcr.ui.rx_paparazzo2.entities.Options
import com.thejuki.kformmaster.helper.FormBuildHelper
import com.thejuki.kformmaster.helper.dropDown
import com.thejuki.kformmaster.helper.form
import com.thejuki.kformmaster.helper.header
import com.thejuki.kformmaster.helper.text
import com.thejuki.kformmaster.helper.textArea
import com.thejuki.kformmaster.model.FormSwitchElement

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_profile_edit.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Passed to PhotoEditAdapter as its AddPhotoListener, so taps in the photo strip come back to
 * onShouldAddNewPhoto and onShouldShowPhotoOptions.
 */
class ProfileEditFragment : BaseFragment(), AddPhotoListener {
    override lateinit var viewModel: ProfileEditViewModel
    private var formBuilder: FormBuildHelper? = null
    /**
     * Read from the arguments on each access; it is false when there are no arguments or no
     * "newAccount" key, as with newInstance().
     */
    val newAccount: Boolean get() = arguments?.getBoolean("newAccount") ?: false

    private lateinit var photosAdapter : PhotoEditAdapter
    lateinit var smokerSwitch : FormSwitchElement<Boolean>
    lateinit var alcoholSwitch : FormSwitchElement<Boolean>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.setTitle(R.string.edit_profile)

        // Scoped to this fragment, so the view model and its relays outlive a configuration change
        // of the view.
        viewModel = ViewModelProviders.of(this).get(ProfileEditViewModel::class.java)

        profileEditPhotosRecycler.layoutManager =
                LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)

        // activity!! throws if the fragment is not attached; the adapter starts empty until
        // viewModel.photos emits.
        photosAdapter = PhotoEditAdapter(activity!!, this)
        profileEditPhotosRecycler.adapter = photosAdapter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each emission replaces the adapter's whole list with a mutable copy and redraws every
        // row.
        viewModel.photos.subscribe {
            photosAdapter.photos = it.toMutableList()
            photosAdapter.notifyDataSetChanged()
        }.addTo(rxBag)

        // The form needs viewModel, so it is built here after onViewCreated has assigned it.
        formBuilder = form(activity!!, profileEditRecycler) {
            //Bio
            textArea {
                title = getString(R.string.profile_biography)
                // Stored value flows into the field, and user edits flow out through
                // biography_new, so the two directions use separate relays.
                viewModel.biography.subscribe { value = it }.addTo(rxBag)
                addValueObserver { newValue, _ ->
                    viewModel.biography_new.accept(newValue)
                }
            }
            //Physical values
            header {
                title = getString(R.string.profile_physical_values)
            }
            //Eyes
            dropDown<SelectOption> {
                title = getString(R.string.profile_eyes_color)
                dialogTitle = title
                options = arrayListOf(
                    SelectOption("-", 0),
                    SelectOption(getString(R.string.eyes_brown), 1),
                    SelectOption(getString(R.string.eyes_green), 2),
                    SelectOption(getString(R.string.eyes_blue), 3)
                )
                // The stored number is used as an index into options, which works because each
                // option's value equals its position; for example 2 selects the green entry, and
                // the number must stay within 0 to 3.
                viewModel.eyesColor.subscribe { value = options!![it] }.addTo(rxBag)
                // newValue?.value forwards null when nothing is selected, otherwise the option's
                // number.
                addValueObserver { newValue, _ ->
                    viewModel.eyesColor_new.accept(newValue?.value)
                }
            }
            //Hairs size
            dropDown<SelectOption> {
                title = getString(R.string.hair_size)
                dialogTitle = title
                options = arrayListOf(
                    SelectOption("-", 0),
                    SelectOption(getString(R.string.hair_no), 1),
                    SelectOption(getString(R.string.hair_short), 2),
                    SelectOption(getString(R.string.hair_medium), 3),
                    SelectOption(getString(R.string.hair_long), 4)
                )
                // Same index rule as eye colour, with valid numbers 0 to 4.
                viewModel.hairSize.subscribe { value = options!![it] }.addTo(rxBag)
                addValueObserver { newValue, _ ->
                    viewModel.hairSize_new.accept(newValue?.value)
                }
            }
            //Hairs color
            dropDown<SelectOption> {
                title = getString(R.string.hair_color)
                dialogTitle = title
                options = arrayListOf(
                    SelectOption("-", 0),
                    SelectOption(getString(R.string.hair_black), 1),
                    SelectOption(getString(R.string.hair_blonde), 2)
                )
                // Same index rule, with valid numbers 0 to 2.
                viewModel.hairColor.subscribe { value = options!![it] }.addTo(rxBag)
                addValueObserver { newValue, _ ->
                    viewModel.hairColor_new.accept(newValue?.value)
                }
            }
            //Profile stuff etc.
            header { title = getString(R.string.profile_about_you) }
            //Current job
            text {
                title = getString(R.string.profile_current_job)
                viewModel.currentJob.subscribe { value = it }.addTo(rxBag)
                addValueObserver { newValue, _ ->
                    viewModel.currentJob_new.accept(newValue)
                }
            }
            //Hobby
            text {
                title = getString(R.string.profile_hobby)
                viewModel.hobby.subscribe { value = it }.addTo(rxBag)
                addValueObserver { newValue, _ ->
                    viewModel.hobby_new.accept(newValue)
                }
            }
            //Studies
            text {
                title = getString(R.string.profile_studies)
                viewModel.studies.subscribe { value = it }.addTo(rxBag)
                addValueObserver { newValue, _ ->
                    viewModel.studies_new.accept(newValue)
                }
            }
            //Smoker
            dropDown<SelectOption> {
                title = getString(R.string.profile_smoker_edit)
                dialogTitle = title
                val yes = SelectOption(getString(R.string.yes), 1)
                val no = SelectOption(getString(R.string.no), 0)
                options = arrayListOf(yes, no)
                // Maps the stored boolean onto the same yes or no instances held in options, so
                // the shown value is one of the listed entries.
                viewModel.smoker.map { if (it) yes else no }
                        .subscribe { value = it }.addTo(rxBag)
                // A null selection is ignored; otherwise value 1 becomes true and 0 becomes false.
                addValueObserver { newValue, _ ->
                    newValue?.let { viewModel.smoker_new.accept(it.value == 1) }
                }
            }
            //Drinker
            dropDown<SelectOption> {
                title = getString(R.string.profile_alcohol_edit)
                dialogTitle = title
                val yes = SelectOption(getString(R.string.yes), 1)
                val no = SelectOption(getString(R.string.no), 0)
                options = arrayListOf(yes, no)
                viewModel.drinking.map { if (it) yes else no }
                        .subscribe { value = it }.addTo(rxBag)
                addValueObserver { newValue, _ ->
                    newValue?.let { viewModel.drinking_new.accept(it.value == 1) }
                }
            }
        }

        // Sends whatever getUpdateProfileRequest builds from the "_new" relays at the moment of
        // the click, off the main thread, and handles the reply on the main thread.
        profileEditSave.setOnClickListener {
            WsClient.webServices.updateUserProfile(viewModel.getUpdateProfileRequest())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // A reply with isSuccess false shows its message, or an empty one when it
                        // has none; a new account then opens MainActivity, while an existing one
                        // emits true on AuthManager.updateProfile, and both finish this activity.
                        if (it.isSuccess) {
                            if (newAccount) {
                                val intent = Intent(activity, MainActivity::class.java)
                                activity?.startActivity(intent)
                                activity?.finish()
                            }
                            else {
                                AuthManager.updateProfile.accept(true)
                                activity?.finish()
                            }
                        }
                        else showAlert(getString(R.string.error), it.message ?: "")
                    }, {
                        // Called for transport or parsing failures, as opposed to a reply that
                        // reports failure.
                        showAlert(getString(R.string.error), it.localizedMessage)
                    }).addTo(rxBag)
        }
    }

    /**
     * Chains three steps: picker choice, then cropped image, then upload, then a profile refetch;
     * cancelling the picker completes without reaching the later steps.
     */
    override fun onShouldAddNewPhoto() {
        val options = Options()
        // Equal ratio values give a square crop.
        options.setAspectRatio(100f, 100f)
        options.setToolbarColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
        options.setStatusBarColor(ContextCompat.getColor(activity!!, R.color.colorPrimaryDark))

        val disposable = activity!!.showPicker(
                getString(R.string.add_photo),
                arrayListOf(
                        getString(R.string.new_photo_gallery),
                        getString(R.string.new_photo_camera),
                        getString(R.string.cancel))
        ).flatMap {
            // Picker index 0 is the gallery entry and 1 the camera; cancel does nothing.
            return@flatMap if (it == 0)  RxPaparazzo.single(this).crop(options).usingGallery()
            else if (it == 1) RxPaparazzo.single(this).crop(options).usingCamera()
            else Observable.empty()
        }.flatMap {
            // The cropped file is sent as a multipart part named "file", carrying the file's own
            // name.
            val type = MediaType.parse("multipart/form-data")
            val fileBody = RequestBody.create(type, it.data().file)
            val multipartBody = MultipartBody.Part.createFormData(
                    "file",
                    it.data().file.name,
                    fileBody
            )
            return@flatMap WsClient.webServices.uploadPhoto(multipartBody)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        }.flatMap {
            // Throwing here skips the refetch and routes the failure to the error callback below,
            // which shows an alert.
            if (!it.isSuccess) throw RuntimeException("Error!")
            // currentUser and firebaseId must be set; if either is null, the exception also ends
            // in the error callback.
            return@flatMap WsClient.webServices.getUserProfile(AuthManager.currentUser!!.firebaseId!!)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        }.subscribe({
            // Updating the relay refreshes the strip through the subscription made in
            // onActivityCreated.
            viewModel.photos.accept(it.result?.userProfile?.photoList)
        }, {
            it.printStackTrace()
            showAlert(getString(R.string.error), it.localizedMessage)
        })

        disposable.addTo(rxBag)
    }

    /**
     * Runs the same picker, call, refetch and publish chain as onShouldAddNewPhoto, but for a
     * photo that already exists.
     */
    override fun onShouldShowPhotoOptions(userPhoto: UserPhoto) {
        val disposable = activity!!.showPicker(
                getString(R.string.photos),
                arrayListOf(
                        getString(R.string.photo_make_propic),
                        getString(R.string.photo_delete),
                        getString(R.string.cancel))
        ).flatMap {
            val request = HashMap<String, String>()
            // The server identifies the photo by name; a missing name is sent as an empty string.
            request["photoName"] = userPhoto.photoName ?: ""
            // Picker index 0 makes the photo the profile picture and 1 deletes it; cancel does
            // nothing.
            return@flatMap if (it == 0) WsClient.webServices.makeProfilePhoto(request)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
            else if (it == 1) WsClient.webServices.deletePhoto(request)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
            else Observable.empty()
        }.flatMap {
            if (!it.isSuccess) throw RuntimeException("An error occurred. Please try again.")
            // Runs on the main thread because of the preceding observeOn, so the toast can be
            // shown here.
            Toast.makeText(activity, getString(R.string.done), Toast.LENGTH_SHORT).show()
            return@flatMap WsClient.webServices.getUserProfile(AuthManager.currentUser!!.firebaseId!!)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        }.subscribe({
            // Publishes the refetched list so the strip shows the new profile picture or drops the
            // deleted photo.
            viewModel.photos.accept(it.result?.userProfile?.photoList)
        }, {
            it.printStackTrace()
            showAlert(getString(R.string.error), it.localizedMessage)
        })

        disposable.addTo(rxBag)
    }

    companion object {
        /**
         * Creates an editor with no arguments, so newAccount is false and saving finishes the
         * activity.
         */
        fun newInstance() = ProfileEditFragment()

        /**
         * Creates an editor for a freshly created account, where a successful save opens
         * MainActivity.
         */
        fun newAccountInstance() : ProfileEditFragment {
            val f = ProfileEditFragment()
            // An argument, so an editor the system recreates keeps it.
            f.arguments = Bundle().apply { putBoolean("newAccount", true) }
            return f
        }
    }
}
