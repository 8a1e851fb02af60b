package com.jalnotro.loveplace.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.jalnotro.loveplace.R
import com.jalnotro.loveplace.interfaces.DeleteRecyclerListener
import com.jalnotro.lovewebservices.objects.DeleteReason

import kotlinx.android.synthetic.main.layout_simple_cell.view.*

/**
 * Recycler adapter, utilizzato per listare la motivazioni di eliminazione di un account.
 */
class DeleteRecyclerAdapter(
    var context: Context,
    var items: List<DeleteReason>,
    var listener: DeleteRecyclerListener
) : RecyclerView.Adapter<DeleteRecyclerAdapter.DeleteViewHolder>() {

    // The holder keeps no view references; cells are reached through the synthetic lookups on
    // itemView.
    class DeleteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Si occupa di inizializzare la view delle celle della recycler view.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeleteViewHolder {
        /**
         * attachToRoot is false because RecyclerView attaches the cell itself.
         */
        val view = LayoutInflater.from(context).inflate(R.layout.layout_simple_cell, parent, false)
        return DeleteViewHolder(view)
    }

    /**
     * Ritorna il numero di celle richieste per la recycler view.
     */
    override fun getItemCount(): Int {
        // items is read at bind time, so replacing the list needs a notify call to take effect.
        return items.size
    }

    /**
     * Si occupa di popolare la cella con la motivazione e di gestirne la selezione.
     */
    override fun onBindViewHolder(holder: DeleteViewHolder, position: Int) {

        val reason = items[position]

        holder.itemView.cellLabel.text = reason.localizedReason

        // The click reports the reason bound at this position; rebinding replaces the listener.
        holder.itemView.setOnClickListener {
            listener.onDeleteReasonChosen(reason)
        }
    }
}
