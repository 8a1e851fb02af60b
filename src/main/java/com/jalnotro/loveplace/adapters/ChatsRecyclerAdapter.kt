/*
 * Shows the user's conversations as a list, one row each with the other user's name, a preview of
 * the last message, their profile picture and the date and time of that message. The caller fills
 * `conversations`, and the adapter reads it again on every count and bind. A tapped row is passed
 * to the listener together with its conversation. Rows whose last message is not marked read, or
 * that have no last message, are drawn in bold, in the dark primary color, on a light grey
 * background.
 */
package com.jalnotro.loveplace.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.fragments.chats.utils.Conversation
import com.jalnotro.loveplace.interfaces.ChatsRecyclerListener
import com.jalnotro.lovewebservices.WsClient
import com.nowfal.kdroidext.kex.setVisible
import com.squareup.picasso.Picasso

import java.text.DateFormat
import java.util.ArrayList
import java.util.Date

import kotlinx.android.synthetic.main.user_list_item.view.*

class ChatsRecyclerAdapter(
    var context: Context,
    var listener: ChatsRecyclerListener
) : RecyclerView.Adapter<ChatsRecyclerAdapter.ChatViewHolder>() {

    class ChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // Starts empty and is replaced from outside. RecyclerView only redraws after it is notified of
    // the change.
    var conversations: List<Conversation> = ArrayList()

    /**
     * Inizializza l'aspetto grafico di ogni cella della recycler view a partire dal layout xml.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.user_list_item, parent, false)
        return ChatViewHolder(view)
    }

    /**
     * Ritorna il numero di celle che formeranno la recycler view
     */
    override fun getItemCount(): Int {
        return conversations.size
    }

    /**
     * Si occupa di settare i dati da mostrare in ogni cella della recycler view,
     * evidenziando le conversazioni con l'ultimo messaggio non letto
     */
    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {

        val conversation = conversations[position]

        // Setto contenuto della cella
        holder.itemView.userItem_title.text = conversation.user?.name
        // A blocked last message shows a fixed text instead of its content.
        if (conversation.lastMessage?.blockMessage == true)
            holder.itemView.userItem_subtitle.setText(R.string.conversation_blocked)
        else
            holder.itemView.userItem_subtitle.text = conversation.lastMessage?.content
        // Picasso loads the picture asynchronously from the profile-picture endpoint, keyed by the
        // user id, and shows the placeholder until it arrives.
        Picasso.get().load("${WsClient.baseUrl}getProfilePicture/${conversation.user?.id}").placeholder(R.drawable.placeholder).into(holder.itemView.userItem_image)
        holder.itemView.userItem_rightDate.setVisible(true)
        // The timestamp is in seconds and Date expects milliseconds, so 1600000000 becomes
        // 1600000000000. With no last message the value is 0, which shows the epoch. The date and
        // time use the short format of the default locale.
        holder.itemView.userItem_rightDate.text = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date((conversation.lastMessage?.timestamp ?: 0L) * 1000))

        // The listener is set again on every bind, so a recycled row always reports the
        // conversation it currently shows.
        holder.itemView.setOnClickListener {
            listener.onConversationSelected(conversation)
        }

        val message = conversation.lastMessage

        // Both branches set the typeface, the color and the background, because a recycled row
        // keeps the style from its previous conversation.
        if (message?.isRead == true) {
            // This builds a non-bold variant of the current typeface. Passing NORMAL to
            // setTypeface together with a bold typeface would leave the text bold.
            holder.itemView.userItem_subtitle.setTypeface(Typeface.create(holder.itemView.userItem_subtitle.typeface, Typeface.NORMAL))
            holder.itemView.userItem_subtitle.setTextColor(Color.BLACK)
            holder.itemView.setBackgroundColor(Color.TRANSPARENT)
        } else {
            holder.itemView.userItem_subtitle.setTypeface(holder.itemView.userItem_subtitle.typeface, Typeface.BOLD)
            holder.itemView.userItem_subtitle.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
            holder.itemView.setBackgroundColor(Color.parseColor("#efefef"))
        }
    }
}
