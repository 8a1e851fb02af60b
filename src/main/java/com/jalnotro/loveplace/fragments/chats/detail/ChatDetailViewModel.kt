/*
 * Backs the chat detail screen with relays the UI reads and writes: the message list, the draft
 * text, the chat partner's id and display name, and whether writing is allowed. setup must run
 * first, since it stores the partner id that sendMessage later reads with a non-null assertion.
 * setup starts a message download whose results refresh the list and the write permission, fetches
 * the partner's name and age, and marks messages read. sendMessage clears the draft, sends it, and
 * on success posts a notification to the partner.
 */
package com.jalnotro.loveplace.fragments.chats.detail

import android.util.Log
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jalnotro.loveplace.base.BaseViewModel
import com.jalnotro.loveplace.fragments.chats.utils.Message
import com.jalnotro.loveplace.fragments.chats.utils.MessageOperations
import com.jalnotro.loveplace.objects.AuthManager
import com.jalnotro.lovewebservices.WsClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

class ChatDetailViewModel : BaseViewModel() {
    var messages = BehaviorRelay.createDefault<List<Message>>(mutableListOf())
    var currentMessage = BehaviorRelay.createDefault("")
    var userId = BehaviorRelay.createDefault("")
    var otherName = BehaviorRelay.createDefault("")
    var canWrite = BehaviorRelay.createDefault(true)

    fun setup(userId: String) {
        this.userId.accept(userId)

        MessageOperations.downloadAllMessages(userId, object :
            MessageOperations.DownloadMessageListener {
            override fun onMessageDownload(message: List<Message?>) {
                try {
                    // A null entry makes the map throw before accept, so the catch leaves both
                    // messages and canWrite at their previous values.
                    messages.accept(message.map { it!! }.sortedBy { it.timestamp })
                    val blockedMessages =
                        message.map { it!!.blockMessage }.contains(true)
                    canWrite.accept(!blockedMessages)
                } catch (ae: Exception) {
                    ae.printStackTrace()
                }
            }
        }).addTo(rxBag)

        WsClient.webServices.getChatInformations(userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ chatInformations ->
                otherName.accept(
                    chatInformations.result?.firstName.toString() + ", " + chatInformations.result?.age
                )
            }, { error ->
                error.printStackTrace()
            })

        // This is called right away and does not wait for the download or the info request to
        // finish.
        MessageOperations.markMessagesRead(userId)
    }

    fun sendMessage() {
        try {
            if (currentMessage.value!!.isNotBlank()) {
                // The text is captured before the draft is cleared, because the accept("") call
                // below overwrites the relay's value.
                val messageText = currentMessage.value!!
                currentMessage.accept("")
                MessageOperations.sendNew(messageText, userId.value!!, object :
                    MessageOperations.SendMessageListener {
                    override fun onMessageSent(success: Boolean) {
                        // Only a stored message is announced.
                        if (!success) return
                        Log.e("Message", "$messageText sent!")
                        // The notification goes to the chat partner, with the current user's first
                        // name as its title and the sent text as its body.
                        val notifMap = HashMap<String, Any>()
                        notifMap["to"] = userId.value!!
                        notifMap["title"] = AuthManager.currentUser!!.firstName!!
                        notifMap["text"] = messageText
                        WsClient.webServices.sendNotification(notifMap)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({}, {})
                    }
                })
            }
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
