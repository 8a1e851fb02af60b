/*
 * Builds a live list of the signed-in user's conversations from the realtime database, where each
 * child under the user's conversations node is keyed by the other user's id and holds a message
 * location. For each child, that user's info is fetched, a Conversation with a placeholder message
 * is added to a shared list, and the message's last-message download is started. Each download
 * result re-reports the whole list. The returned Disposable sets a stop flag, detaches the child
 * listener and stops each message's download, so disposing it ends the callbacks.
 */
package com.jalnotro.loveplace.fragments.chats.utils

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase

import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables

class Conversation constructor(var user: MessageUser?, var lastMessage: Message?) {

    companion object {
        /**
         * The listeners stay attached until the returned Disposable is disposed.
         */
        fun showConversations(listener: MessageOperations.ConversationsListener): Disposable {
            val mAuth = FirebaseAuth.getInstance()
            val currentId = mAuth.uid

            val conversations = ArrayList<Conversation>()
            // Checked inside the user-info callback, so users whose info arrives after disposal
            // are neither added nor downloaded.
            var stopped = false

            // A user must be signed in; with a null uid the !! throws here.
            val database = FirebaseDatabase.getInstance().reference.child("users").child(currentId!!).child("conversations")
            val childListener = database.addChildEventListener(object : ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
                    if (dataSnapshot.exists()) {
                        val fromId = dataSnapshot.key
                        val map = dataSnapshot.value as Map<*,*>
                        val location = map["location"] as String?

                        MessageUser.infoForUserId(fromId!!) { messageUser ->
                            if (messageUser != null && !stopped) {

                                // Placeholder the list holds until downloadLastMessage overwrites
                                // its fields with the real last message.
                                val emptyMessage = Message(null, null, "loading", true, "text", 0, Message.MessageOwner.SENDER)

                                val conversation = Conversation(messageUser, emptyMessage)
                                conversations.add(conversation)

                                conversation.lastMessage!!.downloadLastMessage(location!!, object : MessageOperations.DownloadLastMessageListener {
                                    override fun onLastMessageDownloaded() {
                                        // Passes the same growing list each time, so the listener
                                        // hears it once per downloaded or changed message, not
                                        // once in total.
                                        listener.onConversationsDownloaded(conversations, null)
                                    }

                                    override fun onLastMessageError() {
                                        listener.onConversationsDownloaded(null, null)
                                    }

                                })
                            }
                        }
                    }
                }

                override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {}
                override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {}
                override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
                override fun onCancelled(databaseError: DatabaseError) {
                    listener.onConversationsDownloaded(null, databaseError)
                }

            })
            return Disposables.fromAction {
                stopped = true
                database.removeEventListener(childListener)
                conversations.forEach { it.lastMessage?.stopDownloading() }
            }
        }
    }
}
