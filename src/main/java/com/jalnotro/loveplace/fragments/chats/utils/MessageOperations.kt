/*
 * Reads, marks and writes chat messages in the Firebase Realtime Database for the signed-in user.
 * Each operation first reads the pair's conversation pointer at
 * users/<me>/conversations/<other>/location, then works on conversations/<location>, whose
 * children are the individual messages. downloadAllMessages keeps live listeners on both nodes and
 * moves the inner one whenever the pointer changes, while markMessagesRead and uploadMessage each
 * read once. sendNew, blockUser and send build a map with the same six keys and pass it to
 * uploadMessage, which creates the conversation and stores its location for both users when no
 * pointer exists yet. Every public function needs a signed-in user.
 */
package com.jalnotro.loveplace.fragments.chats.utils

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables

/**
 * Keeps no state between calls; each call fetches the FirebaseAuth and FirebaseDatabase instances
 * again.
 */
object MessageOperations {
    /**
     * Throws if no user is signed in, because of the uid !! below. Both listeners stay registered
     * until the returned Disposable is disposed, so the callback fires again with the full list
     * after every change.
     */
    fun downloadAllMessages(userId: String, listener: DownloadMessageListener): Disposable {
        val mAuth = FirebaseAuth.getInstance()
        val currentUserId = mAuth.uid
        // The conversation's listener; a changed entry replaces it.
        var conversation: Pair<DatabaseReference, ValueEventListener>? = null
        // This is the pointer node for the pair. The value listener below sees its first state and
        // every later change, so the inner query follows any move of the conversation to a new
        // location.
        val entry = FirebaseDatabase.getInstance()
                .reference.child("users")
                .child(currentUserId!!)
                .child("conversations")
                .child(userId)
        val entryListener = entry
                .addValueEventListener(object: ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // While no pointer exists, nothing is delivered. The caller gets its first
                        // callback only after a first message creates the conversation.
                        if (dataSnapshot.exists())
                        {
                            // A pointer without a "location" string throws at the location!!
                            // below.
                            val data = dataSnapshot.value as Map<*,*>?
                            val location = data!!["location"] as String?

                            conversation?.let { (query, registered) -> query.removeEventListener(registered) }
                            // The old inner listener has just been removed, so at most one
                            // conversation listener is registered at a time.
                            val query = FirebaseDatabase.getInstance()
                                    .reference.child("conversations")
                                    .child(location!!)
                            // The query is stored together with its listener. The next pointer
                            // change and the returned Disposable both need the exact pair to
                            // unregister it.
                            conversation = query to query
                                    .addValueEventListener(object: ValueEventListener{
                                        override fun onDataChange(snap: DataSnapshot) {
                                            // An empty conversation node sends no callback. The
                                            // caller keeps whatever list it showed last.
                                            if(snap.exists())
                                            {
                                                //download messages
                                                val value = snap.value
                                                // A value that is not a map gives null here, and
                                                // that becomes an empty list at the callback below.
                                                val messageList = value as? Map<*, *>
                                                print(messageList)
                                                val messages = messageList?.let {
                                                    val messages = ArrayList<Message>()
                                                    // Push keys are dropped and the list follows the
                                                    // map's own iteration order. Nothing here sorts by
                                                    // timestamp.
                                                    for ((_, child) in it)
                                                    {
                                                        // A hard cast, so a child that is not a map throws
                                                        // inside the listener.
                                                        val item = child as HashMap<*, *>
                                                        val content = item["content"] as String?
                                                        val timestamp = item["timestamp"] as? Long ?: 0L
                                                        val type = item["type"] as String?
                                                        val fromId = item["fromID"] as String?
                                                        val toId = item["toID"] as String?
                                                        val isSeen = item["isRead"] as? Boolean ?: true

                                                        // A message whose fromID equals the current uid is
                                                        // tagged RECEIVER, and every other message is tagged
                                                        // SENDER.
                                                        val owner = if (fromId == currentUserId) Message.MessageOwner.RECEIVER else Message.MessageOwner.SENDER

                                                        val message = Message(fromId, toId, content, isSeen, type, timestamp, owner)
                                                        messages.add(message)
                                                    }
                                                    messages
                                                }

                                                // The whole list is sent on every change, not only
                                                // the messages that are new.
                                                listener.onMessageDownload(messages ?: ArrayList())
                                            }
                                        }

                                        // A cancelled inner listener sends no callback, so the
                                        // caller just stops getting updates.
                                        override fun onCancelled(databaseError: DatabaseError) {

                                        }
                                    })

                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                    }
                })
        // Disposing reads the conversation variable at that moment. This removes the inner
        // listener that is current then, not the one from the first call.
        return Disposables.fromAction {
            entry.removeEventListener(entryListener)
            conversation?.let { (query, registered) -> query.removeEventListener(registered) }
        }
    }

    /**
     * Both reads happen once. Every message in the conversation that was not sent by the current
     * user gets isRead set to true, even if it was already true. So each call writes once per
     * received message.
     */
    fun markMessagesRead(userId: String){
        val mAuth = FirebaseAuth.getInstance()
        val currentUserId = mAuth.uid
        FirebaseDatabase.getInstance()
                .reference.child("users")
                .child(currentUserId!!)
                .child("conversations")
                .child(userId)
                .addListenerForSingleValueEvent(object: ValueEventListener{
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (dataSnapshot.exists())
                        {
                            // As in downloadAllMessages, a missing location throws. A pair with no
                            // conversation does nothing.
                            val data = dataSnapshot.value as Map<*,*>?
                            val location = data!!["location"] as String?

                            FirebaseDatabase.getInstance()
                                    .reference.child("conversations")
                                    .child(location!!)
                                    .addListenerForSingleValueEvent(object: ValueEventListener{
                                        override fun onDataChange(snap: DataSnapshot) {
                                            if (snap.exists())
                                            {
                                                for (item in snap.children)
                                                {
                                                    // A child with a null value throws at the !! on the
                                                    // next line.
                                                    var receivedMessage: Map<*,*>? = item.value as Map<*, *>?
                                                    val fromId = receivedMessage!!["fromID"] as String?

                                                    if (fromId != currentUserId)
                                                    {
                                                        // These writes run without a completion listener,
                                                        // and the caller is never told whether they
                                                        // succeeded.
                                                        FirebaseDatabase.getInstance()
                                                                .reference.child("conversations")
                                                                .child(location)
                                                                .child(item.key!!)
                                                                .child("isRead")
                                                                .setValue(true)
                                                    }
                                                }
                                            }
                                        }

                                        override fun onCancelled(databaseError: DatabaseError) {

                                        }
                                    })
                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                    }
                })
    }

    /**
     * The timestamp is in whole seconds. For example, 12_345 ms gives 12. New messages always
     * start with isRead false, so the receiving side's markMessagesRead can flip them.
     */
    fun sendNew(content: String, toId: String, listener: SendMessageListener) {
        val message = HashMap<String, Any>()
        message["type"] = "text"
        message["content"] = content
        // This throws when no one is signed in, before anything is written.
        message["fromID"] = FirebaseAuth.getInstance().uid!!
        message["toID"] = toId
        message["timestamp"] = System.currentTimeMillis() / 1000
        message["isRead"] = false

        uploadMessage(message, toId, object: UploadMessageListener {
            override fun onMessageUpload(success: Boolean) {
                listener.onMessageSent(success)
            }
        })
    }


    /**
     * Blocking is a normal message with type "block". It travels through the same conversation as
     * the chat messages, and its upload result is discarded.
     */
    fun blockUser(userId: String) {
        val message = HashMap<String, Any>()
        message["type"] = "block"
        message["content"] = "ConversationBlocked"
        message["fromID"] = FirebaseAuth.getInstance().uid!!
        message["toID"] = userId
        message["timestamp"] = System.currentTimeMillis() / 1000
        message["isRead"] = false

        uploadMessage(message, userId, object: UploadMessageListener {
            override fun onMessageUpload(success: Boolean) {

            }
        })
    }

    /**
     * Unlike sendNew, this takes fromId and timestamp from the given Message instead of the
     * current user and clock. isSeen and owner are ignored, and isRead is always written as false.
     */
    @Deprecated("use sendNew")
    fun send(message: Message, toId: String, listener: SendMessageListener) {
        val messageValues = HashMap<String, Any>()
        messageValues["type"] = "text"
        // A null content, fromId or toId throws here, before anything is uploaded.
        messageValues["content"] = message.content!!
        messageValues["fromID"] = message.fromId!!
        messageValues["toID"] = message.toId!!
        messageValues["timestamp"] = message.timestamp
        messageValues["isRead"] = false

        uploadMessage(messageValues, toId, object: UploadMessageListener {
            override fun onMessageUpload(success: Boolean) {
                listener.onMessageSent(success)
            }
        })
    }

    /**
     * Looks up the pointer once. If it exists, the message is pushed under that conversation. If
     * not, a new conversation is created and both users get a pointer to it. The listener is
     * called once per read, with true only when the message write itself succeeded.
     */
    private fun uploadMessage(values: Map<String, Any?>, toID: String, listener: UploadMessageListener) {
        val mAuth = FirebaseAuth.getInstance()
        val currentUserId = mAuth.uid
        val currentUserDatabase = FirebaseDatabase.getInstance()
                .reference
                .child("users")
                .child(currentUserId!!)
                .child("conversations")
                .child(toID)

        // A one-shot read, so any later change to the pointer does not upload the message a second
        // time.
        FirebaseDatabase.getInstance()
                .reference
                .child("users")
                .child(currentUserId)
                .child("conversations")
                .child(toID)
                .addListenerForSingleValueEvent(object: ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // Any existing pointer counts as a conversation, and the message goes
                        // under the location it names.
                        if(dataSnapshot.exists())
                        {
                            // A pointer without a location throws at the location!! below, and the
                            // listener is never called.
                            val data = dataSnapshot.value as Map<*,*>?
                            val location = data!!["location"] as String?

                            FirebaseDatabase.getInstance()
                                    .reference.child("conversations")
                                    .child(location!!)
                                    .push()
                                    .setValue(values, object: DatabaseReference.CompletionListener {
                                        // Success just means the database accepted the message
                                        // write.
                                        override fun onComplete(databaseError: DatabaseError?, databaseReference: DatabaseReference) {
                                            listener.onMessageUpload(databaseError == null)
                                        }
                                    })
                        }
                        else
                        {
                            // new conversation: the parent key becomes the conversation location for both users
                            FirebaseDatabase.getInstance()
                                    .reference.child("conversations")
                                    .push()
                                    .push()
                                    .setValue(values, object: DatabaseReference.CompletionListener {
                                        override fun onComplete(databaseError: DatabaseError?, databaseReference: DatabaseReference) {
                                            // A refused write stores no location and reports failure.
                                            if (databaseError != null) return listener.onMessageUpload(false)
                                            var data = HashMap<String, Any>()
                                            // The two pushes above give conversations/<A>/<B>,
                                            // with the message stored at B. Its parent key A is
                                            // the new conversation location, so the message is
                                            // already the first child of that conversation.
                                            data["location"] = databaseReference.parent!!.key!!
                                            FirebaseDatabase.getInstance()
                                                    .reference.child("users")
                                                    .child(currentUserId)
                                                    .child("conversations")
                                                    .child(toID)
                                                    .updateChildren(data)

                                            // The other user gets the same location under their
                                            // own uid. That way, later reads from either side
                                            // resolve to one shared node.
                                            FirebaseDatabase.getInstance()
                                                    .reference.child("users")
                                                    .child(toID)
                                                    .child("conversations")
                                                    .child(currentUserId!!)
                                                    .updateChildren(data)

                                            // Success is reported without waiting for the two
                                            // location writes to finish.
                                            listener.onMessageUpload(true)
                                        }
                                    })
                        }
                    }

                    // A refused pointer read is reported as a failed upload, and no write is
                    // attempted.
                    override fun onCancelled(databaseError: DatabaseError) {
                        listener.onMessageUpload(false)
                    }
                })
    }

    interface ConversationsListener {
        fun onConversationsDownloaded(conversations: List<Conversation>?, error: DatabaseError?)
    }

    interface MessageUserListListener {
        fun onProfilesDownloaded(userList: List<MessageUser>)
    }

    interface MessageUserInfoListener {
        fun onUserProfileLoaded(user: MessageUser)
    }

    /**
     * This is private because only uploadMessage calls it. The public send paths adapt it to
     * SendMessageListener, and blockUser passes an empty one.
     */
    private interface UploadMessageListener {
        fun onMessageUpload(success: Boolean)
    }

    /**
     * This is called again with the complete current list after each change to the conversation
     * node.
     */
    interface DownloadMessageListener {
        fun onMessageDownload(message: List<Message?>)
    }

    interface SendMessageListener {
        fun onMessageSent(success: Boolean)
    }

    interface DownloadLastMessageListener {
        fun onLastMessageDownloaded()
        fun onLastMessageError()
    }
}
