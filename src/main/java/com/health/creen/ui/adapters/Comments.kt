/*
 * Binds each CommentsModel in itemList to a comment row. The writer's name and picture come from
 * the comment's nested user, and the time is the server's created_at text as it is. The list is
 * read-only here, so changes to it need the adapter's notify methods.
 */
package com.health.creen.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.health.creen.R
import com.health.creen.ui.models.CommentsModel
import de.hdodenhof.circleimageview.CircleImageView

/**
 * A blog's comments: the writer's picture and name, the comment and when it was written.
 */
class Comments(private val itemList: List<CommentsModel>) :
    RecyclerView.Adapter<Comments.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing the parent with attachToRoot false gives the row the RecyclerView's layout
        // params but leaves attaching it to the RecyclerView.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_comment_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(itemList[position])
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val userImg: CircleImageView = itemView.findViewById(R.id.userImg)
        private val userNameTv: TextView = itemView.findViewById(R.id.userNameTv)
        private val commentTv: TextView = itemView.findViewById(R.id.commentTv)
        private val timeTv: TextView = itemView.findViewById(R.id.timeTv)

        fun bindItems(item: CommentsModel) {
            userNameTv.text = item.user.name
            commentTv.text = item.comment
            // created_at is shown exactly as the API sends it, with no formatting.
            timeTv.text = item.created_at

            Glide.with(itemView.context)
                .load(item.user.profile)
                .placeholder(R.drawable.ic_profile)
                .into(userImg)
        }
    }
}
