package com.health.creen.ui.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.health.creen.ui.fragments.main.profile.followers.FollowersView
import com.health.creen.ui.models.Followers
import com.health.creen.ui.models.Followings

/**
 * Lists a user's followers in FollowingsAdapter's rows, so both lists look and act alike: each
 * follower is bound as a Followings holding the same user object, and follow taps go to
 * followersView with that user's id and the row position.
 */
class FollowersAdapter(var itemList: List<Followers>, val followersView: FollowersView) :
    RecyclerView.Adapter<FollowingsAdapter.ViewHolder>() {

    private val rows = FollowingsAdapter(listOf(), followersView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FollowingsAdapter.ViewHolder {
        return rows.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: FollowingsAdapter.ViewHolder, position: Int) {
        val row = Followings()
        row.user_following = itemList[position].user_followers
        holder.bindItems(row)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }
}
