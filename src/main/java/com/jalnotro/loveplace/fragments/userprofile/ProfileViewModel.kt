/*
 * Loads a user's profile from the web service and publishes it through relays for the screen: the
 * profile, whether chat, like and super-like are allowed, the user's last location, and a feedback
 * text resource. setup must run first because it stores firebaseId, which visitProfileIfNeeded and
 * feedback read. It also refreshes the shared credit count. like sends a like and then reruns
 * setup so the permission relays show the new state. Failures are pushed to the inherited error
 * relay.
 */
package com.jalnotro.loveplace.fragments.userprofile

import android.location.Location
import com.google.firebase.auth.FirebaseAuth
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.base.BaseViewModel
import com.jalnotro.loveplace.objects.AuthManager
import com.jalnotro.loveplace.utils.ErrorModel
import com.jalnotro.lovewebservices.WsClient
import com.jalnotro.lovewebservices.objects.UserProfile
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers
import java.util.Date

class ProfileViewModel: BaseViewModel() {
    var firebaseId = ""
    /**
     * Has no default value, so subscribers receive nothing until a successful setup response.
     */
    var profile: BehaviorRelay<UserProfile> = BehaviorRelay.create()
    var canChat: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    var canLike: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    var canSuperLike: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    var userLocation: BehaviorRelay<Location> = BehaviorRelay.create()

    fun setup(firebaseId: String) {
        this.firebaseId = firebaseId
        WsClient.webServices.getUserProfile(firebaseId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.isSuccess && response.result != null) {
                    profile.accept(response.result!!.userProfile)
                    canChat.accept(response.result?.isCanChat)
                    // When chat is allowed, liking and super-liking are both switched off,
                    // whatever the server flags say.
                    if (response.result?.isCanChat == true) {
                        canLike.accept(false)
                        canSuperLike.accept(false)
                    } else {
                        canLike.accept(response.result?.isCanLike)
                        canSuperLike.accept(response.result?.isCanSuperLike)
                    }
                    // Missing coordinates fall back to 0.0. The location is published only for
                    // someone else's profile, so userLocation never emits when the current user
                    // views their own profile.
                    val location = Location("")
                    location.latitude = response.result?.userProfile?.user?.lastLatitude ?: 0.0
                    location.longitude = response.result?.userProfile?.user?.lastLongitude ?: 0.0
                    if (firebaseId != FirebaseAuth.getInstance().uid) {
                        userLocation.accept(location)
                    }
                } else {
                    error.accept(ErrorModel("Error", response.message ?: ""))
                }
            }, {
                error.accept(ErrorModel("Error", it.localizedMessage))
            })

        // Runs alongside the profile request. A failure here is ignored and leaves the credits
        // unchanged.
        WsClient.webServices.getCredits()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                AuthManager.credits.accept(it.result)
            }, {})
    }

    fun like(hit: Boolean) {
        val request = HashMap<String, Any>()
        // Requires profile to already hold a user with a firebaseId; before the profile has
        // loaded, the !! operators throw.
        request["receiverId"] = profile.value!!.user!!.firebaseId!!
        // The hit flag becomes withNotification, so like(true) asks the server to notify the
        // receiver and like(false) does not.
        request["withNotification"] = hit
        WsClient.webServices.likeUser(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                loading.accept(true)
            }
            .doOnNext {
                loading.accept(false)
            }
            .doOnError {
                loading.accept(false)
            }
            .subscribe({
                if (it.isSuccess) {
                    // Reloads the profile so that canChat, canLike and canSuperLike, and with them
                    // feedback, reflect the server's updated state.
                    setup(profile.value!!.user!!.firebaseId!!)
                } else {
                    error.accept(ErrorModel("Error", it.message ?: ""))
                }
            }, {
                error.accept(ErrorModel("Error", it.localizedMessage))
            })
    }

    fun visitProfileIfNeeded() {
        // The visit is sent only when AuthManager allows it. After a successful visit, the current
        // time is stored in visitsMap under this id.
        if (AuthManager.canVisitProfile(firebaseId)) {
            WsClient.webServices.visitProfile(firebaseId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.isSuccess) {
                        AuthManager.visitsMap[firebaseId] = Date()
                    }
                }, {
                    it.printStackTrace()
                })
        }
    }

    // Feedback text resource for another user's profile; empty when viewing one's own profile
    var feedback = Observable.combineLatest(canChat, canLike, canSuperLike, Function3 { chat: Boolean,
                                                                                        like: Boolean,
                                                                                        hit: Boolean ->
        if (FirebaseAuth.getInstance().uid != firebaseId) {
            // The superlike value never affects the result. For example, chat=true gives
            // feedback_match; chat=false with like=false gives feedback_liked; chat=false with
            // like=true gives empty_string. firebaseId is read each time a value is emitted, not
            // when the property is created.
            return@Function3 if (chat) R.string.feedback_match else {
                if (!like) R.string.feedback_liked
                else R.string.empty_string
            }
        } else {
            return@Function3 R.string.empty_string
        }
    })
}
