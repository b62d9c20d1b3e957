/*
 * One follower entry; FollowersAdapter reads the user from user_followers.
 */
package com.health.creen.ui.models

class Followers {
    var user_followers: UserModel = UserModel()
}
