/*
 * Fetches the list of block reasons as soon as it is created, and sends a block request for the
 * user given to setup. Results go out on relays: reasons hands the latest list to late
 * subscribers, blocked emits true only after the server reports success, and failures of either
 * request go to error as an ErrorModel. On success, MessageOperations.blockUser is called with the
 * user's id before blocked fires.
 */
package com.jalnotro.loveplace.fragments.userprofile.block

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jalnotro.loveplace.base.BaseViewModel
import com.jalnotro.loveplace.fragments.chats.utils.MessageOperations
import com.jalnotro.loveplace.utils.ErrorModel
import com.jalnotro.lovewebservices.WsClient
import com.jalnotro.lovewebservices.objects.DeleteReason
import com.jalnotro.lovewebservices.objects.UserCard

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

class BlockViewModel : BaseViewModel() {

    lateinit var userCard: UserCard

    /**
     * A BehaviorRelay keeps the latest list, so a subscriber that arrives after the request has
     * finished still receives it.
     */
    var reasons: BehaviorRelay<List<DeleteReason>> = BehaviorRelay.create()
    /**
     * A PublishRelay does not replay, so a value accepted while nothing is subscribed is not
     * delivered.
     */
    var blocked: PublishRelay<Boolean> = PublishRelay.create()

    init {
        // Needs no user, so it runs once per instance, before setup is called.
        WsClient.webServices.getBlockReasons()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                reasons.accept(it.result)
            }, {
                error.accept(ErrorModel("Error", it.localizedMessage ?: ""))
            })
    }

    fun setup(userCard: UserCard) {
        this.userCard = userCard
    }

    fun blockUser(reason: DeleteReason) {
        val body = HashMap<String, Any>()
        // A missing id is sent as an empty string.
        body["blockedId"] = userCard.firebaseId ?: ""
        body["reason"] = reason.reason
        WsClient.webServices.blockUser(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // isSuccess covers a refusal reported by the server; transport failures reach the
                // error handler below.
                if (it.isSuccess) {
                    MessageOperations.blockUser(userCard.firebaseId!!)
                    blocked.accept(true)
                }else {
                    error.accept(ErrorModel("Error", it.message ?: ""))
                }
            }, {
                error.accept(ErrorModel("Error", it.localizedMessage ?: ""))
            })
    }

}
