package com.health.creen.ui.fragments.main.profile.followers

import com.health.creen.MainRequest

/**
 * pos is the adapter row whose follow state is toggled once the server confirms the follow or
 * unfollow.
 */
interface FollowersView : MainRequest {

    /**
     * To follow the user
     */
    fun onFollowClicked(id: Int,pos:Int)

    /**
     * To unfollow the user
     */
    fun onUnfollowClicked(id: Int,pos:Int)

}
