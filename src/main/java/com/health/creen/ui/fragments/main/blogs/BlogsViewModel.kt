/*
 * Runs the blog network calls and reports each result to the MainRequest view held in blogsView:
 * listing blogs (all, by user or by category), liking, commenting and deleting. Each public method
 * first checks connectivity. When offline, it passes showNoInternetMessage a callback that calls
 * the same method again with the same arguments. When online, it enqueues a Retrofit call on a
 * client built from the view's context. The callbacks stop the loading indicator, then send a 2xx
 * result to onSuccess, onLoadMore or an adapter, send a 401 to a toast, and send any other status
 * to the maintenance screen.
 */
package com.health.creen.ui.fragments.main.blogs

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.google.gson.JsonObject
import com.health.creen.MainRequest
import com.health.creen.R
import com.health.creen.UserInfoSingleton
import com.health.creen.helpers.NoInternetConnectionCallBack
import com.health.creen.ui.adapters.Subjects
import com.health.creen.ui.models.BaseModel
import com.health.creen.ui.models.BlogsModel
import com.health.creen.utils.APIInterface
import com.health.creen.utils.ApiClient
import com.health.creen.utils.AppPreferenceManager
import com.health.creen.utils.ConnectionManager
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * blogsView is the one piece of state every method and callback shares: it supplies the Context
 * for connectivity checks, clients and strings, and it receives every loading, success and error
 * signal.
 */
class BlogsViewModel(application: Application, var blogsView: MainRequest) : AndroidViewModel(application) {
    /**
     * Assigned only inside getBlogs, just before it is read there. Being lateinit, reading it
     * before the first getBlogs call would throw UninitializedPropertyAccessException.
     */
    private lateinit var apiRequest: APIInterface

    private val apiModule: ApiClient
    private val appPreferenceManager: AppPreferenceManager

    /**
     * Both values are built once from the Application when the view model is created.
     */
    init {
        apiModule = ApiClient(application)
        appPreferenceManager = AppPreferenceManager.getInstance(application)
    }

    /**
     * page 0 marks a first load: it shows the loading indicator and delivers the list through
     * onSuccess. Any other page is appended through onLoadMore. userId keeps its default of 0 for
     * the full list, and only a positive id selects the per-user endpoint. Example: getBlogs(2,
     * 15) calls getBlogsByUser(2, 15), skips startLoading and hands the data to onLoadMore.
     */
    fun getBlogs(page: Int, userId: Int = 0){
        // The retry captures both page and userId, so a retry after reconnecting takes the same
        // endpoint and the same first-load or load-more path.
        val back = object : NoInternetConnectionCallBack{
            override fun execute() {
                getBlogs(page, userId)
            }
        }

        if (ConnectionManager().isConnected(blogsView.context)) {
            UserInfoSingleton.getInstance(blogsView.context).getUserInfo()
            apiRequest = ApiClient().getClient(blogsView.context)

            // Only the first page starts the indicator, so load-more requests show none, while
            // their callbacks still call stopLoading.
            if (page == 0)
                blogsView.startLoading()

            if (userId > 0){
                apiRequest.getBlogsByUser(page, userId).enqueue(object : Callback<BaseModel<List<BlogsModel>>> {
                    override fun onFailure(call: Call<BaseModel<List<BlogsModel>>>?, t: Throwable?) {
                        // onFailure covers transport problems such as no response or an I/O error,
                        // not HTTP error codes. The throwable's message may be null and is passed
                        // on unchanged.
                        Log.e("onFailure", t?.message)

                        blogsView.stopLoading()
                        blogsView.showErrorMessage(t?.message)
                    }

                    override fun onResponse(call: Call<BaseModel<List<BlogsModel>>>?, response: Response<BaseModel<List<BlogsModel>>>?) {
                        blogsView.stopLoading()
                        val responseStatus = response!!.code()
                        blogsView.stopLoading()

                        // isSuccessful is true only for 2xx codes, and the body is asserted
                        // non-null before its data list is read.
                        if(response.isSuccessful){
                            if (page == 0)
                                blogsView.onSuccess(response.body()!!.data)
                            else
                                blogsView.onLoadMore(response.body()!!.data)
                        }else{
                            // Example: a 401 shows the server_error string as a short toast, while
                            // a 404 or a 500 both open the maintenance screen.
                            if(responseStatus == 401)
                                blogsView.shortToast(blogsView.context.getString(R.string.server_error))
                            else
                                blogsView.showServerUnderMaintenance()
                        }

                    }

                })
            }else {
                // Same success and error routing as the per-user branch, but against the
                // unfiltered endpoint, keyed only by page.
                apiRequest.getBlogs(page).enqueue(object : Callback<BaseModel<List<BlogsModel>>> {
                    override fun onFailure(call: Call<BaseModel<List<BlogsModel>>>?, t: Throwable?) {
                        Log.e("onFailure", t?.message)

                        blogsView.stopLoading()
                        blogsView.showErrorMessage(t?.message)
                    }

                    override fun onResponse(call: Call<BaseModel<List<BlogsModel>>>?, response: Response<BaseModel<List<BlogsModel>>>?) {
                        blogsView.stopLoading()
                        val responseStatus = response!!.code()
                        blogsView.stopLoading()

                        if(response.isSuccessful){
                            if (page == 0)
                                blogsView.onSuccess(response.body()!!.data)
                            else
                                blogsView.onLoadMore(response.body()!!.data)
                        }else{
                            if(responseStatus == 401)
                                blogsView.shortToast(blogsView.context.getString(R.string.server_error))
                            else
                                blogsView.showServerUnderMaintenance()
                        }

                    }

                })
            }
        }
        else
            blogsView.showNoInternetMessage(back)
    }

    /**
     * The category list has no paging: it always shows the loading indicator and always delivers
     * through onSuccess. It builds its own client inline and leaves apiRequest untouched.
     */
    fun getBlogByCategory(id: Int){
        val back = object : NoInternetConnectionCallBack{
            override fun execute() {
                getBlogByCategory(id)
            }
        }

        if (ConnectionManager().isConnected(blogsView.context)) {
            UserInfoSingleton.getInstance(blogsView.context).getUserInfo()

            blogsView.startLoading()
            // A fresh ApiClient and client are created for this single request.
            ApiClient().getClient(blogsView.context).getBlogsByCategory(id).enqueue(object : Callback<BaseModel<List<BlogsModel>>> {
                override fun onFailure(call: Call<BaseModel<List<BlogsModel>>>?, t: Throwable?) {
                    Log.e("onFailure", t?.message)

                    blogsView.stopLoading()
                    blogsView.showErrorMessage(t?.message)
                }

                override fun onResponse(call: Call<BaseModel<List<BlogsModel>>>?, response: Response<BaseModel<List<BlogsModel>>>?) {
                    blogsView.stopLoading()
                    val responseStatus = response!!.code()
                    blogsView.stopLoading()

                    if(response.isSuccessful)
                        blogsView.onSuccess(response.body()!!.data)
                    else{
                        if(responseStatus == 401)
                            blogsView.shortToast(blogsView.context.getString(R.string.server_error))
                        else
                            blogsView.showServerUnderMaintenance()
                    }
                }

            })

        }
        else
            blogsView.showNoInternetMessage(back)
    }

    /**
     * No loading indicator is started here. With an adapter, success calls updateLikeStatus(like,
     * position) so the row changes in place without refetching. With a null adapter, the whole
     * BaseModel<String> goes to onSuccess instead.
     */
    fun likeBlog(id: Int, like: Int, adapter: Subjects?, position: Int){
        val back = object : NoInternetConnectionCallBack{
            override fun execute() {
                // The retry keeps the same adapter reference and position, so they must still
                // match the list when the user retries.
                likeBlog(id, like, adapter, position)
            }
        }
        if (ConnectionManager().isConnected(blogsView.context)) {
            ApiClient().getClient(blogsView.context).addLike(id, like).enqueue(object : Callback<BaseModel<String>> {
                override fun onFailure(call: Call<BaseModel<String>>?, t: Throwable?) {
                    Log.e("onFailure", t?.message)

                    blogsView.stopLoading()
                    blogsView.showErrorMessage(t?.message)
                }

                override fun onResponse(call: Call<BaseModel<String>>?, response: Response<BaseModel<String>>?) {
                    blogsView.stopLoading()
                    val responseStatus = response!!.code()
                    blogsView.stopLoading()

                    if(response.isSuccessful){
                        // The adapter is captured when the call starts; the row it updates is
                        // whatever sits at position when the response arrives.
                        if (adapter == null)
                            blogsView.onSuccess(response.body()!!)
                        else
                            adapter.updateLikeStatus(like, position)

                    }else{
                        if(responseStatus == 401)
                            blogsView.shortToast(blogsView.context.getString(R.string.server_error))
                        else
                            blogsView.showServerUnderMaintenance()
                    }

                }

            })

        }
        else
            blogsView.showNoInternetMessage(back)
    }

    /**
     * Posts body as a comment on the blog with the given id. Success hands the whole
     * BaseModel<String> to onSuccess, and no loading indicator is started.
     */
    fun comment(id: Int, body: String){
        val back = object : NoInternetConnectionCallBack{
            override fun execute() {
                comment(id, body)
            }
        }
        if (ConnectionManager().isConnected(blogsView.context)) {
            ApiClient().getClient(blogsView.context).comment(id, body).enqueue(object : Callback<BaseModel<String>> {
                override fun onFailure(call: Call<BaseModel<String>>?, t: Throwable?) {
                    Log.e("onFailure", t?.message)

                    blogsView.stopLoading()
                    blogsView.showErrorMessage(t?.message)
                }

                override fun onResponse(call: Call<BaseModel<String>>?, response: Response<BaseModel<String>>?) {
                    blogsView.stopLoading()
                    val responseStatus = response!!.code()
                    blogsView.stopLoading()

                    if(response.isSuccessful){
                        blogsView.onSuccess(response.body()!!)


                    }else{
                        if(responseStatus == 401)
                            blogsView.shortToast(blogsView.context.getString(R.string.server_error))
                        else
                            blogsView.showServerUnderMaintenance()
                    }

                }

            })

        }
        else
            blogsView.showNoInternetMessage(back)
    }

    /**
     * The id is sent as a String, and the reply is read as a raw JsonObject instead of a
     * BaseModel. With an adapter, success removes the row at position; otherwise the JsonObject
     * goes to onSuccess.
     */
    fun deleteBlog(blogId: Int, position: Int, adapter: Subjects?){
        val back = object : NoInternetConnectionCallBack{
            override fun execute() {
                deleteBlog(blogId, position, adapter)
            }
        }
        if (ConnectionManager().isConnected(blogsView.context)) {
            // Unlike likeBlog and comment, deletion shows the loading indicator, which each
            // callback below stops exactly once.
            blogsView.startLoading()
            ApiClient().getClient(blogsView.context).deleteBlog(blogId.toString()).enqueue(object : Callback<JsonObject>{
                // This failure path only stops loading and shows the message; it writes nothing to
                // the log.
                override fun onFailure(call: Call<JsonObject>?, t: Throwable?) {
                    blogsView.stopLoading()
                    blogsView.showErrorMessage(t?.message)
                }

                override fun onResponse(call: Call<JsonObject>?, response: Response<JsonObject>?) {
                    val responseStatus = response!!.code()
                    blogsView.stopLoading()

                    if(response.isSuccessful){
                        if (adapter == null)
                            blogsView.onSuccess(response.body()!!)
                        else
                            adapter.deleteItem(position)

                    }else{
                        // Unlike the other calls, a 401 here shows the server's own text. The
                        // error body is read as JSON shaped like {"error": {"message": "..."}} and
                        // its message is toasted as-is; any other body shows server_error.
                        if(responseStatus == 401){
                            val error = response.errorBody()
                            try {
                                // string() consumes the error body's stream, so the body can be
                                // read only this once. getJSONObject and getString throw
                                // JSONException when a key is missing or the text is not JSON,
                                // which is what leads to the fallback toast.
                                val jsonObjErr = JSONObject(error!!.string())
                                val errorObj = jsonObjErr.getJSONObject("error")

                                blogsView.shortToast(errorObj.getString("message"))
                            } catch (e: JSONException) {
                                blogsView.shortToast(blogsView.context.getString(R.string.server_error))
                            }
                        }
                        else
                            blogsView.showServerUnderMaintenance()
                    }
                }

            })
        }
        else
            blogsView.showNoInternetMessage(back)
    }
}
