/*
 * Binds each UserModel in itemList to one chat row. RecyclerView asks onCreateViewHolder for a
 * row, onBindViewHolder fills it through the holder's bindItems, and getItemCount gives the list's
 * size. The list is only read here, so whoever changes it must call the adapter's notify methods
 * afterwards.
 */
package com.health.creen.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.health.creen.R
import com.health.creen.ui.models.UserModel
import de.hdodenhof.circleimageview.CircleImageView

/**
 * One row per chat: the other user's picture and name, the newest message and how many messages
 * the chat holds. Taps are handled by the list's RecyclerItemClickListener.
 */
class ChatAdapter(var context: Context?, var itemList: List<UserModel>) :
    RecyclerView.Adapter<ChatAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Rows are inflated from the adapter's own context, so that context must be set before the
        // list lays out its first row.
        val v = LayoutInflater.from(context).inflate(R.layout.row_chat_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position indexes itemList directly, so the rows keep the list's order.
        holder.bindItems(itemList[position])
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val userImg: CircleImageView = itemView.findViewById(R.id.userImg)
        private val userNameTv: TextView = itemView.findViewById(R.id.userNameTv)
        private val messageTv: TextView = itemView.findViewById(R.id.messageTv)
        private val messageCountTv: TextView = itemView.findViewById(R.id.messageCountTv)

        fun bindItems(item: UserModel) {
            userNameTv.text = item.name
            messageTv.text = item.message
            // messageCount is an Int and is turned to text here, because setText with an Int would
            // look it up as a string resource id.
            messageCountTv.text = item.messageCount.toString()

            // The picture is loaded with the row's own context rather than the adapter's context,
            // so loading does not depend on the nullable field.
            Glide.with(itemView.context)
                .load(item.profile)
                .placeholder(R.drawable.ic_profile)
                .into(userImg)
        }
    }
}
