/*
 * Declares the backend's HTTP endpoints as one Retrofit interface. ApiClient turns it into a
 * working client by adding the base URL, the converters and an OkHttp client that attaches the
 * bearer token. Each method returns an unexecuted Call that the caller runs with execute or
 * enqueue. Form methods send url-encoded fields. The profile update and the blog create and update
 * methods send multipart bodies. Every reply except deleteBlog's is wrapped in BaseModel around
 * its payload type.
 */
package com.health.creen.utils

import com.google.gson.JsonObject
import com.health.creen.ui.models.BaseModel
import com.health.creen.ui.models.BlogsModel
import com.health.creen.ui.models.Categories
import com.health.creen.ui.models.Channel
import com.health.creen.ui.models.Followers
import com.health.creen.ui.models.Followings
import com.health.creen.ui.models.Profile
import com.health.creen.ui.models.UserModel
import java.util.ArrayList
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface APIInterface {

    /**
     * The email form field carries the value passed as username, and the country code goes along
     * in the same form.
     */
    @FormUrlEncoded
    @POST("login")
    fun login(@Field("email") username: String,
              @Field("password") password: String,
              @Field("country_code") code: String): Call<BaseModel<UserModel>>

    @FormUrlEncoded
    @POST("register")
    fun register(@Field("name") name: String,
                 @Field("mobile") mobile: String,
                 @Field("email") email: String,
                 @Field("password") password: String,
                 @Field("address") address: String,
                 @Field("gender") gender: String,
                 @Field("country_code") country_code: String): Call<BaseModel<UserModel>>

    @FormUrlEncoded
    @POST("forget")
    fun forgotPass(@Field("email") username: String): Call<BaseModel<String>>

    /**
     * checkCode and newPass both take the email and the code; newPass sends that code again
     * together with the new password.
     */
    @FormUrlEncoded
    @POST("check_code")
    fun checkCode(@Field("email") username: String,
                  @Field("code") code: String): Call<BaseModel<String>>

    @FormUrlEncoded
    @POST("newpassword")
    fun newPass(@Field("email") username: String,
                 @Field("code") code: String,
                 @Field("password") password: String): Call<BaseModel<String>>



    /**
     * Each text field must be wrapped as a RequestBody. Retrofit leaves out a null profile part,
     * so the picture is optional.
     */
    @Multipart
    @POST("profile/update")
    fun updateProfile(@Part("user_id") user_id: RequestBody,
                      @Part("name") name: RequestBody,
                      @Part("mobile") mobile: RequestBody,
                      @Part("email") email: RequestBody,
                      @Part("password") password: RequestBody,
                      @Part("address") address: RequestBody,
                      @Part("gender") gender: RequestBody,
                      @Part("about") about: RequestBody,
                      @Part("country_code") code: RequestBody,
                      @Part profile: MultipartBody.Part?
    ): Call<BaseModel<UserModel>>

    @GET("categories")
    fun getCategories(): Call<BaseModel<List<Categories>>>

    /**
     * offset is sent as a form field and chooses which part of the blog list comes back.
     */
    @FormUrlEncoded
    @POST("blogs")
    fun getBlogs(@Field("offset") offset: Int): Call<BaseModel<List<BlogsModel>>>

    @FormUrlEncoded
    @POST("blogs/user")
    fun getBlogsByUser(@Field("offset") offset: Int, @Field("user_id") user_id: Int): Call<BaseModel<List<BlogsModel>>>

    /**
     * Its reply is a raw Gson JsonObject, not a BaseModel, so callers read the result fields by
     * name.
     */
    @FormUrlEncoded
    @POST("blogs/delete")
    fun deleteBlog(@Field("blog_id") blog_id: String
    ): Call<JsonObject>

    /**
     * Its reply carries a UserModel, while follow's reply carries a Followers.
     */
    @FormUrlEncoded
    @POST("followers/unfollow")
    fun unFollow( @Field("user_id") user_id: Int
    ): Call<BaseModel<UserModel>>

    @FormUrlEncoded
    @POST("blogs/category")
    fun getBlogsByCategory(@Field("category_id") category_id: Int): Call<BaseModel<List<BlogsModel>>>

    @GET("users/getall")
    fun getUsers(): Call<BaseModel<List<UserModel>>>


    @GET("users/club")
    fun isInClub(): Call<BaseModel<String>>

    /**
     * The value is posted under the id field, and the reply holds a single BlogsModel rather than
     * a list.
     */
    @FormUrlEncoded
    @POST("blogs/view")
    fun getBlogById(@Field("id") category_id: Int): Call<BaseModel<BlogsModel>>

    @GET("channel")
    fun getChannel(): Call<BaseModel<Channel>>

    /**
     * user_id is a String here but an Int in follow and getProfile; form encoding sends both as
     * text.
     */
    @FormUrlEncoded
    @POST("followers/myfollowers")
    fun getFollowers(@Field("user_id") user_id: String
    ): Call<BaseModel<List<Followers>>>

    @FormUrlEncoded
    @POST("followers/myfollowing")
    fun getFollowings(@Field("user_id") user_id: String
    ): Call<BaseModel<List<Followings>>>

    @FormUrlEncoded
    @POST("followers/follow")
    fun follow(@Field("user_id") user_id: Int
    ): Call<BaseModel<Followers>>

    @FormUrlEncoded
    @POST("comments/create")
    fun comment(@Field("blog_id") blog_id: Int,
                @Field("comment") comment: String
    ): Call<BaseModel<String>>

    @FormUrlEncoded
    @POST("likes/create")
    fun addLike(@Field("blog_id") blog_id: Int,
                @Field("like") like: Int
    ): Call<BaseModel<String>>

    @FormUrlEncoded
    @POST("profile")
    fun getProfile(@Field("user_id") user_id: Int
    ): Call<BaseModel<Profile>>

    /**
     * Each entry of images goes out as its own part with its own headers. This list cannot be
     * null, while updateBlog accepts null and then sends no image parts.
     */
    @Multipart
    @POST("blogs/create")
    fun createBlog(
        @Part images: ArrayList<MultipartBody.Part>,
        @Part("title") title: RequestBody,
        @Part("content") content: RequestBody,
        @Part("category_id") category_id: RequestBody): Call<BaseModel<BlogsModel>>

    @Multipart
    @POST("blogs/update")
    fun updateBlog(
        @Part images: ArrayList<MultipartBody.Part>?,
        @Part("title") title: RequestBody,
        @Part("content") content: RequestBody,
        @Part("category_id") category_id: RequestBody,
        @Part("blog_id") blog_id: RequestBody
    ): Call<BaseModel<BlogsModel>>

}
