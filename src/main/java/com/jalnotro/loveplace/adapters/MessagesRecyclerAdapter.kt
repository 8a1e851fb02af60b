/*
 * Renders the messages of one chat as bubbles. Each cell holds three cards (block notice, receiver
 * and sender), and every bind shows exactly one of them. The caller fills `messages`. A message
 * whose owner is RECEIVER goes on the sender card as text only. Any other owner goes on the
 * receiver card, with the sender's circular profile picture.
 */
package com.jalnotro.loveplace.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.fragments.chats.utils.Message
import com.jalnotro.lovewebservices.WsClient
import com.nowfal.kdroidext.kex.setVisible
import com.squareup.picasso.Picasso

import jp.wasabeef.picasso.transformations.CropCircleTransformation

import kotlinx.android.synthetic.main.layout_chat_bubble.view.*

class MessagesRecyclerAdapter(
    var context: Context
) : RecyclerView.Adapter<MessagesRecyclerAdapter.MessageViewHolder>() {

    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // Starts empty and is read again on every count and bind, so replacing it needs a notify call
    // to show up.
    var messages: List<Message> = mutableListOf()

    /**
     * Setup della view da mostrare, ovvero il layout xml utilizzato.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.layout_chat_bubble, parent, false)
        return MessageViewHolder(view)
    }

    /**
     * Numero di celle da mostrare.
     */
    override fun getItemCount(): Int {
        return messages.size
    }

    /**
     * Popola ogni cella della recycler view, in modo diverso a seconda che sia da mostrare a
     * dx o sx (in modo che si capisca se si sta inviando o ricevendo il messaggio).
     */
    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {

        val message = messages[position]

        // A block message shows only the block card, and neither label is updated.
        if (message.blockMessage) {

            // All three visibilities are set on every bind, because a recycled cell keeps
            // whichever card was visible before.
            holder.itemView.chatBlockCard.setVisible(true)
            holder.itemView.chatReceiverCard.setVisible(false)
            holder.itemView.chatSenderCard.setVisible(false)
        } else {

            holder.itemView.chatBlockCard.setVisible(false)

            // RECEIVER maps to the sender card here. Swapping these branches would move messages
            // to the other side.
            if (message.owner == Message.MessageOwner.RECEIVER) {

                holder.itemView.chatReceiverCard.setVisible(false)
                holder.itemView.chatSenderCard.setVisible(true)

                holder.itemView.chatSenderLabel.text = message.content
            } else {

                holder.itemView.chatReceiverCard.setVisible(true)
                holder.itemView.chatSenderCard.setVisible(false)

                holder.itemView.chatReceiverLabel.text = message.content

                // The picture is fetched by the message's fromId and cropped to a circle, with the
                // placeholder shown until it loads.
                Picasso.get().load("${WsClient.baseUrl}getProfilePicture/${message.fromId}")
                    .transform(CropCircleTransformation()).placeholder(R.drawable.placeholder)
                    .into(holder.itemView.chatReceiverPicture)
            }
        }
    }
}
