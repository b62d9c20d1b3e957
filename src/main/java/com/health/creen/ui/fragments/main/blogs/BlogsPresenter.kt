/*
 * Drives the blog screens by checking connectivity, queuing a Retrofit call on the ApiClient
 * client and sending each result back to the BlogsView given at construction. When offline, a
 * method hands the view a NoInternetConnectionCallBack whose execute re-runs it with the same
 * arguments. A response takes one of three branches: success passes the body or its data to the
 * view, a 401 shows a toast or error text, and any other status shows the maintenance screen. Task
 * downloads remote images in the background, saves them locally and passes the multipart parts it
 * builds to updateBlog.
 */
package com.health.creen.ui.fragments.main.blogs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Environment
import android.util.Log
import com.google.gson.JsonObject
import com.health.creen.R
import com.health.creen.UserInfoSingleton
import com.health.creen.helpers.NoInternetConnectionCallBack
import com.health.creen.ui.models.BaseModel
import com.health.creen.ui.models.BlogsModel
import com.health.creen.utils.ApiClient
import com.health.creen.utils.ConnectionManager
import com.health.creen.utils.Utils
import com.health.creen.utils.extenstions.toRequestBody
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.net.URL

/**
 * Holds no state of its own; view also supplies the Context used for connectivity checks, the API
 * client and string resources.
 */
class BlogsPresenter(private val view: BlogsView) {

    /**
     * Page 0 is a fresh load: it shows the loader and delivers results through onSuccess. Any
     * other page appends through onLoadMore with no loader, so getBlogs(2) ends in
     * view.onLoadMore(data).
     */
    fun getBlogs(page: Int) {
        // Built before the connectivity check, so a retry repeats the same page number.
        val back = object : NoInternetConnectionCallBack {
            override fun execute() {
                getBlogs(page)
            }

        }

        if (ConnectionManager().isConnected(view.getContext())) {
            // Called only for its side effect before the request; its return value is discarded.
            UserInfoSingleton.getInstance(view.getContext()).getUserInfo()

            if (page == 0) {
                view.startLoading()
            }
            ApiClient().getClient(view.getContext()).getBlogs(page)
                .enqueue(object : Callback<BaseModel<List<BlogsModel>>> {
                    override fun onResponse(
                        call: Call<BaseModel<List<BlogsModel>>>?,
                        response: Response<BaseModel<List<BlogsModel>>>?
                    ) {
                        view.stopLoading()
                        // The non-null assertion makes a null response throw here, before any
                        // branch is reached.
                        val resultCode = response!!.code()
                        view.stopLoading()
                        if (response.isSuccessful()) {
                            if (page == 0) {
                                view.onSuccess(response.body()!!.data)
                            } else {
                                view.onLoadMore(response.body()!!.data)
                            }

                        } else if (resultCode == 401) {
                            // On 401 this shows the generic server_error text, not any message
                            // from the server.
                            view.shortToast(view.getContext().getString(R.string.server_error))
                        } else {
                            // Covers every other non-2xx status, such as 404 or 500.
                            view.showServerUnderMaintenance()
                        }
                    }

                    override fun onFailure(call: Call<BaseModel<List<BlogsModel>>>?, t: Throwable?) {
                        Log.e("onFailure", t?.message)
                        view.stopLoading()
                        view.showErrorMessage(t?.message)
                    }
                })
        } else {
            view.showNoInternetMessage(back)
        }

    }


    /**
     * Validation runs only when online, in the order title, content, images, category. The first
     * missing field is reported and the method returns before startLoading. A catgId of -1 counts
     * as no category.
     */
    fun createBlog(images: ArrayList<BlogsModel.Images>, title: String, content: String, catgId: Int) {
        if (ConnectionManager().isConnected(view.getContext())) {

            if(title.isEmpty()){
                view.titleRequired()
                return
            }

            if(content.isEmpty()){
                view.contentRequired()
                return
            }

            if(images.isEmpty()){
                view.imagesRequired()
                return
            }

            if(catgId == -1){
                view.categoryRequired()
                return
            }
            view.startLoading()

            val imagesList: ArrayList<MultipartBody.Part> = arrayListOf()

            // Each image url is read as a local file path, and a null url throws on the assertion.
            // Every part uses the field name images[], with the file's own name as its filename.
            images.indices.forEach {
                val file = File(images[it].url!!)

                val requestBody = RequestBody.create(MediaType.parse("image/*"), file)

                imagesList.add(
                    MultipartBody.Part.createFormData(
                        "images[]",

                        file.name,
                        requestBody
                    )
                )
            }

            // Text fields become request bodies through toRequestBody. The category id is first
            // turned into its decimal string, so 7 is sent as "7".
            ApiClient().getClient(view.getContext()).createBlog(
                imagesList, title.toRequestBody(), content.toRequestBody(),
                catgId.toString().toRequestBody()
            ).enqueue(object :
                Callback<BaseModel<BlogsModel>> {
                override fun onFailure(call: Call<BaseModel<BlogsModel>>?, t: Throwable?) {

                    view.stopLoading()
                    view.showErrorMessage(t?.message)
                }

                override fun onResponse(
                    call: Call<BaseModel<BlogsModel>>?,
                    response: Response<BaseModel<BlogsModel>>?
                ) {
                    val resultCode = response!!.code()
                    if (response.isSuccessful()) {
                        // Here the whole BaseModel goes to onSuccess, whereas updateBlog and
                        // getBlogById pass only its data field.
                        view.onSuccess(response.body()!!)
                        view.stopLoading()
                    } else if (resultCode == 401) {
                        view.stopLoading()
                        // On 401 the raw error body text, or null when there is none, goes to
                        // view.onFailure.
                        view.onFailure(response.errorBody()?.string())
                    } else {
                        view.stopLoading()
                        view.showServerUnderMaintenance()
                    }
                }
            })
        } else {
            // In this method the retry callback is created only on the offline path.
            val back = object : NoInternetConnectionCallBack {
                override fun execute() {
                    createBlog(images, title, content, catgId)
                }
            }
            view.showNoInternetMessage(back)
        }
    }

    /**
     * Takes multipart parts that are already built, as Task produces them, and sends the blog id
     * as a text field. It never calls startLoading itself: Task's onPreExecute shows the loader,
     * and every outcome here calls stopLoading.
     */
    fun updateBlog(
        imagesList: ArrayList<MultipartBody.Part>,
        title: String,
        content: String,
        catgId: Int,
        blog_id: Int
    ) {

        val back = object : NoInternetConnectionCallBack {
            override fun execute() {
                updateBlog(imagesList, title, content, catgId, blog_id)
            }

        }

        if (ConnectionManager().isConnected(view.getContext())) {

            ApiClient().getClient(view.getContext())
                .updateBlog(
                    imagesList,
                    title.toRequestBody(),
                    content.toRequestBody(),
                    catgId.toString().toRequestBody(),
                    blog_id.toString().toRequestBody()
                )
                .enqueue(object : Callback<BaseModel<BlogsModel>> {
                    override fun onFailure(call: Call<BaseModel<BlogsModel>>?, t: Throwable?) {
                        view.stopLoading()
                        view.showErrorMessage(t?.message)
                    }

                    override fun onResponse(
                        call: Call<BaseModel<BlogsModel>>?,
                        response: Response<BaseModel<BlogsModel>>?
                    ) {
                        val resultCode = response!!.code()
                        view.stopLoading()
                        if (response.isSuccessful()) {
                            view.onSuccess(response.body()!!.data)

                        } else if (resultCode == 401) {
                            // On 401 the toast text is read from error.message in the JSON body; a
                            // body without that shape shows the server_error text.
                            try {
                                val error = JSONObject(
                                    response.errorBody()!!.string()
                                ).getJSONObject("error")
                                view.shortToast(error.getString("message"))
                            } catch (e: JSONException) {
                                view.shortToast(view.getContext().getString(R.string.server_error))
                            }
                        } else {
                            view.showServerUnderMaintenance()
                        }
                    }
                })
        } else {
            view.showNoInternetMessage(back)
        }
    }


    /**
     * Fetches one blog, always showing the loader first, and passes the response's data to
     * onSuccess.
     */
    fun getBlogById(id: Int) {
        val back = object : NoInternetConnectionCallBack {
            override fun execute() {
                getBlogById(id)
            }

        }

        if (ConnectionManager().isConnected(view.getContext())) {
            UserInfoSingleton.getInstance(view.getContext()).getUserInfo()

            view.startLoading()
            ApiClient().getClient(view.getContext()).getBlogById(id)
                .enqueue(object : Callback<BaseModel<BlogsModel>> {
                    override fun onResponse(
                        call: Call<BaseModel<BlogsModel>>?,
                        response: Response<BaseModel<BlogsModel>>?
                    ) {
                        view.stopLoading()
                        val resultCode = response!!.code()
                        view.stopLoading()
                        if (response.isSuccessful()) {
                            view.onSuccess(response.body()!!.data)
                        } else if (resultCode == 401) {
                            view.shortToast(view.getContext().getString(R.string.server_error))
                        } else {
                            view.showServerUnderMaintenance()
                        }
                    }

                    override fun onFailure(call: Call<BaseModel<BlogsModel>>?, t: Throwable?) {
                        Log.e("onFailure", t?.message)
                        view.stopLoading()
                        view.showErrorMessage(t?.message)
                    }
                })
        } else {
            view.showNoInternetMessage(back)
        }

    }

    /**
     * Results go only through onSuccess; this method has no onLoadMore path.
     */
    fun getBlogByUserId(id: Int) {
        val back = object : NoInternetConnectionCallBack {
            override fun execute() {
                getBlogByUserId(id)
            }

        }

        if (ConnectionManager().isConnected(view.getContext())) {
            UserInfoSingleton.getInstance(view.getContext()).getUserInfo()

            view.startLoading()
            // the first page of the blogs that this user wrote
            ApiClient().getClient(view.getContext()).getBlogsByUser(0, id)
                .enqueue(object : Callback<BaseModel<List<BlogsModel>>> {
                    override fun onResponse(
                        call: Call<BaseModel<List<BlogsModel>>>?,
                        response: Response<BaseModel<List<BlogsModel>>>?
                    ) {
                        view.stopLoading()
                        val resultCode = response!!.code()
                        view.stopLoading()
                        if (response.isSuccessful()) {
                            view.onSuccess(response.body()!!.data)
                        } else if (resultCode == 401) {
                            view.shortToast(view.getContext().getString(R.string.server_error))
                        } else {
                            view.showServerUnderMaintenance()
                        }
                    }

                    override fun onFailure(call: Call<BaseModel<List<BlogsModel>>>?, t: Throwable?) {
                        Log.e("onFailure", t?.message)
                        view.stopLoading()
                        view.showErrorMessage(t?.message)
                    }
                })
        } else {
            view.showNoInternetMessage(back)
        }

    }


    /**
     * An inner class, so it can reach the outer presenter's view and updateBlog.
     */
    inner class Task(
        val images: ArrayList<BlogsModel.Images>,
        val title: String,
        val content: String,
        val catgId: Int,
        val blog_id: Int
    ) : AsyncTask<Call<JsonObject>, Void, ArrayList<MultipartBody.Part>?>() {

        /**
         * Runs on the main thread before doInBackground, so the loader shows before any download
         * starts. stopLoading comes later, from the updateBlog callbacks.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            view.startLoading()
        }

        /**
         * Runs off the main thread and handles each image in order. It opens the remote URL,
         * decodes a Bitmap from a stream that use closes, saves the bitmap through
         * Utils.persistImage under Creen/Media/Images in external storage, and wraps the saved
         * file as an images[] part. Three images give three parts in the same order.
         */
        override fun doInBackground(vararg params: Call<JsonObject>): ArrayList<MultipartBody.Part>? {

            val imagesList: ArrayList<MultipartBody.Part> = arrayListOf()

            images.indices.forEach {

                val bmp: Bitmap = URL(images[it].url).openConnection().getInputStream()
                    .use { stream -> BitmapFactory.decodeStream(stream) }

                // The Context is cast to Activity, so a context that is not an Activity throws
                // ClassCastException.
                val imagePath = Utils.persistImage(
                    view.getContext() as Activity,
                    bmp,
                    Environment.getExternalStorageDirectory().path + "/Creen/Media/Images/"
                )

                val requestBody = RequestBody.create(
                    MediaType.parse("multipart/form-data"),
                    File(imagePath)
                )

                val formBody = MultipartBody.Part.createFormData(
                    "images[]",
                    File(imagePath).name,
                    requestBody
                )
                imagesList.add(formBody)

            }

            // This path always returns a list, which is empty when images is empty.
            return imagesList
        }

        /**
         * Runs back on the main thread and sends the parts together with the fields captured by
         * the constructor. An empty parts list still triggers the update.
         */
        override fun onPostExecute(result: ArrayList<MultipartBody.Part>?) {
            super.onPostExecute(result)

            updateBlog(result!!, title, content, catgId, blog_id)
        }
    }
}
