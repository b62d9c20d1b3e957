package com.health.creen.ui.models

class BlogsModel {
    var id: Int = 0
    var title: String = ""
    var content: String = ""
    var category_id: Int = 0
    var created_at: String = ""
    var user: UserModel = UserModel()

    // The cover shown in the lists; images holds every picture of the blog
    var image: String? = null
    var images: List<Images> = listOf()

    var likes_count: Int = 0
    var comments_count: Int = 0
    var seen: Int = 0
    var likesModels: List<LikesModel> = listOf()
    var commentsModels: List<CommentsModel> = listOf()

    // Whether the signed-in user likes this blog
    var isLiked: Boolean = false

    inner class Images {
        var url: String? = null
    }

    class LikesModel {
        var user_id: Int = 0
    }
}
