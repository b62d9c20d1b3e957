package com.health.creen.ui.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.health.creen.R
import com.health.creen.ui.fragments.main.profile.followers.FollowersView
import com.health.creen.ui.models.Followers
import com.health.creen.ui.models.Followings

/**
 * Lists a user's followers in FollowingsAdapter's rows, so both lists look and act alike: each
 * follower is bound as a Followings holding the same user object. A follower row also shows the
 * follow button, "unfollow" when the signed-in user follows that follower and "follow" otherwise;
 * its tap goes to followersView with that user's id and the row position.
 */
class FollowersAdapter(var itemList: List<Followers>, val followersView: FollowersView) :
    RecyclerView.Adapter<FollowingsAdapter.ViewHolder>() {

    private val rows = FollowingsAdapter(listOf(), followersView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FollowingsAdapter.ViewHolder {
        return rows.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: FollowingsAdapter.ViewHolder, position: Int) {
        val row = Followings()
        val user = itemList[position].user_followers
        row.user_following = user
        holder.bindItems(row)
        holder.btnFollow.visibility = View.VISIBLE
        holder.btnFollow.setText(if (user.is_follow) R.string.unfollow_hint else R.string.follow_hint)
        holder.btnFollow.setOnClickListener {
            holder.btnFollow.startAnimation()
            if (user.is_follow) followersView.onUnfollowClicked(user.id, holder.adapterPosition)
            else followersView.onFollowClicked(user.id, holder.adapterPosition)
        }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }
}
