/*
 * Fetches a user's chat information on an IO thread and passes a name-and-id pair to a callback on
 * the main thread, built by the extension at the end from the returned card.
 */
package com.jalnotro.loveplace.fragments.chats.utils

import com.jalnotro.lovewebservices.WsClient
import com.jalnotro.lovewebservices.objects.UserCard

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MessageUser(var name: String?, var id: String?) {

    companion object {
        fun infoForUserId(userId: String, callback: (MessageUser?) -> Unit) {
            WsClient.webServices.getChatInformations(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // A response without a result passes null.
                        callback.invoke(it.result?.toMessageUser())
                    },
                    {
                        it.printStackTrace()
                        // Failures also reach the callback as null, the same as a missing result.
                        callback.invoke(null)
                    }
                )
        }
    }

}

fun UserCard.toMessageUser(): MessageUser {
    return MessageUser(firstName, firebaseId)
}
