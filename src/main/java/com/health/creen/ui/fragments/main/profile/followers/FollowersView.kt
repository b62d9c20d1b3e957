package com.health.creen.ui.fragments.main.profile.followers

import com.health.creen.MainRequest

/**
 * pos is the adapter row whose follow state is toggled once the server confirms the follow or
 * unfollow.
 */
interface FollowersView : MainRequest {

    /**
     * To follwe the user
     */
    fun onFolloweClicked(id: Int,pos:Int)

    /**
     * To un follwe the user
     */
    fun onUnfolloweClicked(id: Int,pos:Int)

}
