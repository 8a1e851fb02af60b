/*
 * Holds the signed-in user's profile for editing: construction starts one fetch from the web
 * service, and a successful reply fills the relays that mirror what the server stores. A second
 * set of relays with the _new suffix holds the edited values, and getUpdateProfileRequest turns
 * them into a key-value map for an update call. Failures go to the inherited error relay.
 * Construction needs a current user with a firebaseId.
 */
package com.jalnotro.loveplace.fragments.userprofile.edit

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jalnotro.loveplace.base.BaseViewModel
import com.jalnotro.loveplace.objects.AuthManager
import com.jalnotro.loveplace.utils.ErrorModel
import com.jalnotro.lovewebservices.WsClient
import com.jalnotro.lovewebservices.objects.UserPhoto
import com.jalnotro.lovewebservices.objects.UserProfile
import com.jalnotro.lovewebservices.objects.responses.UserProfileResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class ProfileEditViewModel : BaseViewModel() {

    // Old Values (saved on server)
    var biography: BehaviorRelay<String> = BehaviorRelay.create()
    var eyesColor: BehaviorRelay<Int> = BehaviorRelay.create()
    var hairColor: BehaviorRelay<Int> = BehaviorRelay.create()
    var hairSize: BehaviorRelay<Int> = BehaviorRelay.create()
    var currentJob: BehaviorRelay<String> = BehaviorRelay.create()
    var hobby: BehaviorRelay<String> = BehaviorRelay.create()
    var studies: BehaviorRelay<String> = BehaviorRelay.create()
    var smoker: BehaviorRelay<Boolean> = BehaviorRelay.create()
    var drinking: BehaviorRelay<Boolean> = BehaviorRelay.create()

    // New Values
    var biography_new: BehaviorRelay<String> = BehaviorRelay.create()
    var eyesColor_new: BehaviorRelay<Int> = BehaviorRelay.create()
    var hairColor_new: BehaviorRelay<Int> = BehaviorRelay.create()
    var hairSize_new: BehaviorRelay<Int> = BehaviorRelay.create()
    var currentJob_new: BehaviorRelay<String> = BehaviorRelay.create()
    var hobby_new: BehaviorRelay<String> = BehaviorRelay.create()
    var studies_new: BehaviorRelay<String> = BehaviorRelay.create()
    var smoker_new: BehaviorRelay<Boolean> = BehaviorRelay.create()
    var drinking_new: BehaviorRelay<Boolean> = BehaviorRelay.create()

    /**
     * Starts with an empty list, so subscribers get a value at once, before the fetch has
     * finished.
     */
    var photos: BehaviorRelay<List<UserPhoto>> = BehaviorRelay.createDefault(ArrayList())

    init {
        // The !! calls throw when no user is signed in or the id is null. The request runs on the
        // IO scheduler, and results come back on the main thread, so the relays below emit there.
        WsClient.webServices.getUserProfile(AuthManager.currentUser!!.firebaseId!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<UserProfileResponse> {
                    override fun accept(it: UserProfileResponse) {
                        // An unsuccessful reply emits nothing and raises no error, so the relays
                        // stay without a value.
                        if (it.isSuccess) {
                            val userProfile: UserProfile? = it.result?.userProfile

                            // Each missing field falls back to "", 0 or false, so a null profile
                            // still fills every relay.
                            biography.accept(userProfile?.userBio ?: "")
                            eyesColor.accept(userProfile?.eyesColor ?: 0)
                            hairColor.accept(userProfile?.hairColor ?: 0)
                            hairSize.accept(userProfile?.hairSize ?: 0)
                            currentJob.accept(userProfile?.currentJob ?: "")
                            hobby.accept(userProfile?.hobby ?: "")
                            studies.accept(userProfile?.lastStudy ?: "")
                            smoker.accept(userProfile?.isSmoker ?: false)
                            drinking.accept(userProfile?.isDrinking ?: false)
                            photos.accept(userProfile?.photoList ?: ArrayList())
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(it: Throwable) {
                        it.printStackTrace()
                        // The error relay comes from BaseViewModel, and it gets the fixed title
                        // "Error" plus the throwable's message.
                        error.accept(ErrorModel("Error", it.localizedMessage))
                    }
                })
    }

    fun getUpdateProfileRequest(): HashMap<String, Any> {
        // The map keys are the server's field names, which differ from some relay names. For
        // example, biography_new goes under "bio" and studies_new under "lastStudy".
        return hashMapOf(Pair("bio", biography_new.value),
                Pair("eyesColor", eyesColor_new.value),
                Pair("hairColor", hairColor_new.value),
                Pair("hairSize", hairSize_new.value),
                Pair("isSmoker", smoker_new.value),
                Pair("isDrinking", drinking_new.value),
                Pair("currentJob", currentJob_new.value),
                Pair("lastStudy", studies_new.value),
                Pair("hobby", hobby_new.value)
        );
    }

}
