package com.health.creen.ui.models

/**
 * A user as the API sends it. The chat fields (online, fcmToken, message, messageCount, seen) are
 * filled from the realtime database.
 */
class UserModel {
    var id: Int = 0
    var name: String = ""
    var email: String = ""
    var mobile: String = ""
    var profile: String? = null
    var api_token: String = ""

    // Whether the signed-in user follows this user
    var is_follow: Boolean = false

    var online: String = ""
    var fcmToken: String = ""
    var message: String? = null
    var messageCount: Int = 0
    var seen: Boolean = false
}
