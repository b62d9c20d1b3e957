/*
 * A user's profile: contact details, optional extra fields, the is_follow flag, and counts of
 * followers, followings and blogs.
 */
package com.health.creen.ui.models

class Profile {
    var name: String = ""
    var email: String = ""
    var mobile: String = ""
    var profile: String? = null
    var address: String? = null
    var gender: String? = null
    var about: String? = null
    var is_follow: Boolean = false
    var followers_count: Int = 0
    var following_count: Int = 0
    var blogs_count: Int = 0
}
