package com.jalnotro.loveplace.fragments.chats.utils

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class Message(var fromId:String?, var toId: String?, var content: String?, var isRead: Boolean,var type: String?, var timestamp: Long,var owner:MessageOwner?) {

    enum class MessageOwner {
        SENDER, RECEIVER
    }

    /** The query and listener that downloadLastMessage keeps attached until stopDownloading. */
    private var lastMessageQuery: Pair<DatabaseReference, ValueEventListener>? = null

    fun downloadLastMessage(location: String, listener: (MessageOperations.DownloadLastMessageListener)) {
        val mAuth = FirebaseAuth.getInstance()
        val currentId = mAuth.uid

        val database = FirebaseDatabase.getInstance().reference
        val query = database.child("conversations").child(location)
        // Stays attached until stopDownloading, so every later change re-runs this and calls the
        // listener again.
        lastMessageQuery = query to query.addValueEventListener(object  : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if(dataSnapshot.exists()) {
                    // Every child overwrites the same fields, so the last child in snapshot order
                    // wins; the listener hears once, of the last.
                    for (data in dataSnapshot.children) {
                        val dataMap = data.value as Map<*,*>
                        content = dataMap["content"] as String?
                        timestamp = dataMap["timestamp"] as Long
                        type = dataMap["type"] as String?
                        val fromID = dataMap["fromID"] as String?
                        // A message sent by the current user is marked RECEIVER.
                        owner = if(fromID == currentId)MessageOwner.RECEIVER else MessageOwner.SENDER
                        // Messages marked RECEIVER always count as read; others default to unread
                        // when isRead is missing or not a Boolean.
                        isRead = if(owner== MessageOwner.SENDER)
                            (dataMap["isRead"] as? Boolean ?: false)
                        else
                            true
                    }
                    listener.onLastMessageDownloaded()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                listener.onLastMessageError()
            }

        })
    }

    /** Detaches the listener that downloadLastMessage attached. */
    fun stopDownloading() {
        lastMessageQuery?.let { (query, registered) -> query.removeEventListener(registered) }
    }

    val blockMessage:Boolean
        get() {
            return this.content == "ConversationBlocked"
        }
}
