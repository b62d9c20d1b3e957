/*
 * Shows a list of Followings entries as RecyclerView rows, each with a name, an avatar and a
 * follow button. Each bound row sends follow taps to the FollowersView, along with the followed
 * user's id and the row's adapter position. Tapping the avatar or the name opens
 * MyAccountFragmentV2 for that user.
 */
package com.health.creen.ui.adapters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import br.com.simplepass.loadingbutton.customViews.CircularProgressButton
import com.bumptech.glide.Glide
import com.health.creen.R
import com.health.creen.ui.fragments.main.profile.MyAccountFragmentV2
import com.health.creen.ui.fragments.main.profile.followers.FollowersView
import com.health.creen.ui.models.Followings
import com.health.creen.utils.extenstions.addFragment
import de.hdodenhof.circleimageview.CircleImageView

/**
 * itemList is read on every bind and every count, so after it is replaced the adapter must be
 * notified before the rows refresh.
 */
class FollowingsAdapter(var itemList: List<Followings>, val followersView:FollowersView): RecyclerView.Adapter<FollowingsAdapter.ViewHolder>()  {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_follow_view,parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(itemList[position])
    }

    override fun getItemCount(): Int {
        return itemList.size
    }



    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        var userName = itemView.findViewById<TextView>(R.id.user_following_name)
        var userImg = itemView.findViewById<CircleImageView>(R.id.user_profile)
        var btnFollow = itemView.findViewById<CircularProgressButton>(R.id.btnFollow)
        /**
         * This looks up the same id as userName, so both fields hold one view, and the name click
         * listener sits on the text set in bindItems.
         */
        var tvUserName = itemView.findViewById<TextView>(R.id.user_following_name)


        fun bindItems(item: Followings) {

            userName.text = item.user_following.name

            Glide.with(itemView.context).load(item.user_following.profile).into(userImg)

            // Holders are recycled, so any progress animation left over from an earlier follow tap
            // is reverted before the row is shown again.
            btnFollow.revertAnimation()
            btnFollow.visibility = View.GONE

            btnFollow.setOnClickListener {

                btnFollow.startAnimation()

                // adapterPosition is read when the tap happens, not captured at bind time, so it
                // gives the row's current place after inserts or removals.
                followersView.onFollowClicked(item.user_following.id, adapterPosition)
            }

            userImg.setOnClickListener{

                val fragment = MyAccountFragmentV2()
                val bundle = Bundle()
                // The profile fragment gets the user's id under "userId" and their mobile number
                // under "user_phone".
                bundle.putInt("userId", item.user_following.id)
                bundle.putString("user_phone", item.user_following.mobile)
                fragment.arguments = bundle

                // The cast needs the row's context to be an AppCompatActivity; any other context
                // type throws ClassCastException when tapped.
                addFragment(itemView.context as AppCompatActivity, fragment)
            }

            tvUserName.setOnClickListener{

                val fragment = MyAccountFragmentV2()
                val bundle = Bundle()
                bundle.putInt("userId", item.user_following.id)
                bundle.putString("user_phone", item.user_following.mobile)
                fragment.arguments = bundle

                addFragment(itemView.context as AppCompatActivity, fragment)
            }

        }
    }

}
