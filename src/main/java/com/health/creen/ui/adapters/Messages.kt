package com.health.creen.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.health.creen.R

/**
 * The messages of one chat, each a map as the realtime database holds it ("message", "from",
 * "seen"). Messages from myMobile use the sent row, all others the received row.
 */
class Messages(private val myMobile: String, private val itemList: List<HashMap<String, Any>>) :
    RecyclerView.Adapter<Messages.ViewHolder>() {

    override fun getItemViewType(position: Int): Int {
        return if (itemList[position]["from"] == myMobile) R.layout.row_message_sent else R.layout.row_message_received
    }

    // The view type is the row's layout.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(itemList[position])
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val messageTv: TextView = itemView.findViewById(R.id.messageTv)

        fun bindItems(item: HashMap<String, Any>) {
            messageTv.text = item["message"].toString()
        }
    }
}
