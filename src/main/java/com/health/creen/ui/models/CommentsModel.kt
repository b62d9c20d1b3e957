/*
 * One comment, holding its writer and its creation time as text.
 */
package com.health.creen.ui.models

class CommentsModel {
    var comment: String = ""
    var created_at: String = ""
    var user: UserModel = UserModel()
}
