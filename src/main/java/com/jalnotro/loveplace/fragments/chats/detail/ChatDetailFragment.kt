/*
 * Shows one chat with another user: the view model supplies the messages, the other user's name
 * and whether writing is allowed, and the fragment pushes the typed text back into it.
 * onViewCreated creates the view model and list adapter and calls setup with the user id before
 * onActivityCreated subscribes, because those subscriptions use both. Sending hands off to the
 * view model and then empties the field; the menu either opens that user's profile or shows a
 * block dialog.
 */
package com.jalnotro.loveplace.fragments.chats.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.widget.RxTextView
import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.adapters.MessagesRecyclerAdapter
import com.jalnotro.loveplace.base.BaseFragment
import com.jalnotro.loveplace.fragments.chats.utils.Message
import com.jalnotro.loveplace.fragments.userprofile.block.BlockFragment
import com.jalnotro.loveplace.interfaces.BlockListener
import com.jalnotro.loveplace.objects.AuthManager
import com.jalnotro.lovewebservices.objects.UserCard

import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

class ChatDetailFragment : BaseFragment(), BlockListener {

    /**
     * Nothing needs to happen here after a block; this fragment is only passed to BlockFragment as
     * its listener.
     */
    override fun onUserBlocked() { }

    override lateinit var viewModel: ChatDetailViewModel

    /**
     * An argument set by newInstance, so a chat the system recreates keeps it.
     */
    val userId: String get() = requireArguments().getString("userId")!!
    lateinit var adapter : MessagesRecyclerAdapter

    companion object {
        fun newInstance(userId: String): ChatDetailFragment {
            val f = ChatDetailFragment()
            f.arguments = Bundle().apply { putString("userId", userId) }
            return f
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_chat_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to this fragment.
        viewModel = ViewModelProviders.of(this).get(ChatDetailViewModel::class.java)
        adapter = MessagesRecyclerAdapter(activity!!)
        var layoutManager = LinearLayoutManager(activity)
        // stackFromEnd keeps a short message list anchored at the bottom of the screen.
        layoutManager.stackFromEnd = true
        requireView().findViewById<RecyclerView>(R.id.messagesRecyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.messagesRecyclerView).adapter = adapter

        // Runs for each new view, with the same id each time.
        viewModel.setup(userId)


    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel.messages.subscribe(Consumer<List<Message>> {
            adapter.messages = it
            adapter.notifyDataSetChanged()
            try {
                // For an empty list the position is -1; any exception from the scroll is caught
                // here, so it never reaches the subscriber.
                requireView().findViewById<RecyclerView>(R.id.messagesRecyclerView).smoothScrollToPosition(it.size - 1)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }).addTo(rxBag)

        viewModel.otherName.subscribe(Consumer<String> {
            activity?.title = it

        }).addTo(rxBag)

        // Every edit is copied into currentMessage, including the setText("") that follows a send.
        RxTextView.textChanges(requireView().findViewById<EditText>(R.id.messagesField)).subscribe(Consumer<CharSequence> {
            viewModel.currentMessage.accept(it.toString())
        }).addTo(rxBag)

        viewModel.currentMessage.subscribe(Consumer<String> {
            // Text that is only whitespace keeps the send button disabled, so "  " gives false.
            val isEnabled = it.isNotBlank()
            requireView().findViewById<AppCompatImageButton>(R.id.messagesSendButton).isEnabled = isEnabled
        }).addTo(rxBag)


        viewModel.canWrite.subscribe(Consumer<Boolean> {
            requireView().findViewById<EditText>(R.id.messagesField).isEnabled = it
        }).addTo(rxBag)


        requireView().findViewById<AppCompatImageButton>(R.id.messagesSendButton).setOnClickListener {
            viewModel.sendMessage()
            requireView().findViewById<EditText>(R.id.messagesField).setText("")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_chat, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.profileGo -> {
                // value!! throws if userId has not emitted yet; profileToGo carries the id to its
                // listeners, and then this screen closes.
                AuthManager.profileToGo.accept(viewModel.userId.value!!)
                activity?.finish()
            }
            R.id.profileReport -> {
                val user = UserCard()
                // The card carries only a name and an id, and both relays must already hold a
                // value.
                user.firstName = viewModel.otherName.value!!
                user.firebaseId = viewModel.userId.value!!
                BlockFragment.newInstance(user, this).show(childFragmentManager, "blockUser")
            }
        }

        // Always falls through to super, so the items handled above still return its result.
        return super.onOptionsItemSelected(item)
    }
}
