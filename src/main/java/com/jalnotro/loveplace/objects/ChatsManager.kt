package com.jalnotro.loveplace.objects

import com.google.firebase.database.DatabaseError
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jalnotro.loveplace.fragments.chats.utils.Conversation
import com.jalnotro.loveplace.fragments.chats.utils.MessageOperations
import io.reactivex.disposables.Disposable

object ChatsManager : MessageOperations.ConversationsListener {
    var conversations: BehaviorRelay<List<Conversation>> = BehaviorRelay.create()
    /** The listeners of the latest setup, which a new setup releases. */
    private var listening: Disposable? = null

    /**
     * Starts from no conversations, so none of an earlier session's stay in the list.
     */
    fun setup() {
        listening?.dispose()
        conversations.accept(ArrayList())
        listening = Conversation.showConversations(this)
    }

    override fun onConversationsDownloaded(
        conversations: List<Conversation>?,
        error: DatabaseError?
    ) {

        // Sorting runs before filtering; conversations whose last message has no timestamp sort
        // last, and ones with no last message are kept.
        val sortedList = conversations?.sortedByDescending { it.lastMessage?.timestamp }?.filter {
            !(it.lastMessage?.blockMessage ?: false)
        }

        // A null list, including on a database error, is published as empty so subscribers always
        // get a value.
        this.conversations.accept(sortedList ?: ArrayList())
    }
}
