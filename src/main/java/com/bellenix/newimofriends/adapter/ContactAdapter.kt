/*
 * Binds a possibly null list of MyContact into a RecyclerView, one row each showing name and
 * number, and reports a tap with the contact bound to that row; a null list counts as empty.
 * deleteItemByPosition finds the contact by its own position field and notifies only the removed
 * row, so the other rows keep their views.
 */
package com.bellenix.newimofriends.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bellenix.newimofriends.R
import com.bellenix.newimofriends.data.MyContact

/**
 * One row per contact with its name and number; a tap on a row hands that contact to onClick.
 */
class ContactAdapter(var items: ArrayList<MyContact>?, val context: Context, val onClick: (MyContact) -> Unit)
    : RecyclerView.Adapter<ContactAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.name)
        val phoneNumber: TextView = view.findViewById(R.id.phoneNumber)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val contact = items!![position]
        holder.name.text = contact.name
        holder.phoneNumber.text = contact.phone_number
        // The lambda captures the contact bound now, so a recycled holder that is bound again
        // reports its new contact.
        holder.itemView.setOnClickListener { onClick(contact) }
    }

    override fun getItemCount(): Int = items?.size ?: 0

    /**
     * Removes the contact whose MyContact.position is the given value, not the row at that index.
     */
    fun deleteItemByPosition(position: Int) {
        val index = items!!.indexOfFirst { it.position == position }
        // indexOfFirst gives -1 when no contact carries that position, and then nothing is removed
        // or notified.
        if (index >= 0) {
            items!!.removeAt(index)
            notifyItemRemoved(index)
        }
    }
}
