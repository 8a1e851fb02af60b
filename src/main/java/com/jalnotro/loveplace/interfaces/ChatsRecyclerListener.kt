/*
 * A callback for picking a conversation from the chats list.
 */
package com.jalnotro.loveplace.interfaces

import com.jalnotro.loveplace.fragments.chats.utils.Conversation

interface ChatsRecyclerListener {
    fun onConversationSelected(conversation: Conversation)
}
