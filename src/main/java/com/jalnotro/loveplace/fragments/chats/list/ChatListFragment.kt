/*
 * Shows the shared conversation list from ChatsManager and opens a chat when a row is picked.
 * onViewCreated creates the view model and the adapter. onActivityCreated, which runs after
 * onViewCreated, subscribes to the conversations and relies on the adapter already being set. Each
 * emission replaces the adapter's whole list and redraws every row. Picking a row starts
 * ChatActivity with the partner's id as the "userId" extra.
 */
package com.jalnotro.loveplace.fragments.chats.list

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.activities.ChatActivity
import com.jalnotro.loveplace.adapters.ChatsRecyclerAdapter
import com.jalnotro.loveplace.base.BaseFragment
import com.jalnotro.loveplace.fragments.chats.utils.Conversation
import com.jalnotro.loveplace.interfaces.ChatsRecyclerListener
import com.jalnotro.loveplace.objects.ChatsManager
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_chat_list.*

class ChatListFragment : BaseFragment(), ChatsRecyclerListener {

    override lateinit var viewModel: ChatListViewModel
    lateinit var adapter: ChatsRecyclerAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_chat_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(ChatListViewModel::class.java)

        val chatsLayoutManager = LinearLayoutManager(activity)
        chatsRecyclerView.layoutManager = chatsLayoutManager
        adapter = ChatsRecyclerAdapter(activity!!, this)
        requireView().findViewById<RecyclerView>(R.id.chatsRecyclerView).adapter = adapter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The subscription is disposed with rxBag.
        ChatsManager.conversations.subscribe{ chats ->
            adapter.conversations = chats
            adapter.notifyDataSetChanged()
        }.addTo(rxBag)
    }

    override fun onConversationSelected(conversation: Conversation) {
        val intent = Intent(activity, ChatActivity::class.java)
        // When the conversation has no user, the extra is stored as null.
        intent.putExtra("userId", conversation.user?.id)
        activity?.startActivity(intent)
    }

    companion object {
        fun newInstance(): ChatListFragment {
            return ChatListFragment()
        }
    }
}
