/*
 * One followings entry, with the followed user held in user_following.
 */
package com.health.creen.ui.models

class Followings {
    var user_following: UserModel = UserModel()
}
