/*
 * Fetches categories, club membership and channel data over the network for a MainRequest view,
 * and reports results and loading state back through the view's callbacks. Each request first
 * checks connectivity, and when offline hands the view a callback that reruns the same request.
 * IsPaid starts the loading indicator and chains into getChannel only on a paid answer. getChannel
 * stores the channel url in preferences before passing the channel to onSuccess. Responses arrive
 * asynchronously through Retrofit's enqueue, so the view may be gone by the time they are handled.
 */
package com.health.creen.ui.fragments.main

import android.util.Log
import androidx.fragment.app.Fragment
import com.health.creen.MainRequest
import com.health.creen.UserInfoSingleton
import com.health.creen.helpers.NoInternetConnectionCallBack
import com.health.creen.ui.models.BaseModel
import com.health.creen.ui.models.Categories
import com.health.creen.ui.models.Channel
import com.health.creen.utils.ApiClient
import com.health.creen.utils.AppPreferenceManager
import com.health.creen.utils.ConnectionManager
import retrofit2.Call
import retrofit2.Callback

class MainPresenter(private val view: MainRequest) {
    /**
     * Set once in init from the view's context; getChannel writes the channel url through it.
     */
    val appPreferenceManager: AppPreferenceManager
    /**
     * A property whose getter fires the categories request each time it is read, so reading it is
     * the call; its value is only Unit.
     */
    val catgs: Unit
        get() {
            val nocallback = object : NoInternetConnectionCallBack {
                override fun execute() {
                    // Reading catgs here runs the getter again, so the offline retry repeats the
                    // whole request.
                    catgs
                }
            }
            if (ConnectionManager().isConnected(view.context)) {
                ApiClient().getClient(view.context).getCategories()
                    .enqueue(object : Callback<BaseModel<List<Categories>>> {
                        override fun onResponse(call: Call<BaseModel<List<Categories>>>, response: retrofit2.Response<BaseModel<List<Categories>>>) {
                            val code = response.code()
                            // A success passes the body's data, the category list, to onSuccess; a
                            // 401 only ends loading and shows nothing; any other HTTP code shows
                            // the maintenance notice.
                            if (response.isSuccessful) {
                                view.onSuccess((response.body() as BaseModel<*>).data)
                            } else if (code == 401) {
                                view.stopLoading()
                            } else {
                                view.showServerUnderMaintenance()
                                view.stopLoading()
                            }
                        }

                        // Network and parsing failures arrive here instead of in onResponse, and
                        // the throwable's message may be null.
                        override fun onFailure(call: Call<BaseModel<List<Categories>>>, t: Throwable) {
                            view.stopLoading()
                            view.showErrorMessage(t.message)
                        }
                    })
            } else {
                view.showNoInternetMessage(nocallback)
            }
        }

    /**
     * Only a body whose data equals "paid" exactly, for a view still there, leads on to getChannel,
     * which ends the loading.
     * Any other status, HTTP error or failure makes no further call and ends the loading here.
     */
    fun IsPaid() {
        // The offline retry calls IsPaid from the start, so loading is started again as well.
        val nocallback = object : NoInternetConnectionCallBack {
            override fun execute() {
                IsPaid()
            }
        }
        if (ConnectionManager().isConnected(view.context)) {
            UserInfoSingleton.getInstance(view.context).userInfo
            // Loading starts here and is ended by whichever path finishes: this method's
            // callbacks, or getChannel's callbacks after a paid answer.
            view.startLoading()
            ApiClient().getClient(view.context).isInClub()
                .enqueue(object : Callback<BaseModel<String>?> {
                    override fun onResponse(
                        call: Call<BaseModel<String>?>,
                        response: retrofit2.Response<BaseModel<String>?>
                    ) {
                        response.code()
                        if (response.isSuccessful) {
                            val status = response.body()?.data
                            // A fragment left meanwhile (no longer added) asks for no channel.
                            if (status == "paid" && (view as? Fragment)?.isAdded != false) {
                                getChannel()
                                return
                            }
                        } else {
                            view.showServerUnderMaintenance()
                        }
                        // Reached for any status other than "paid", a null body, a view no longer
                        // added, or an HTTP error; for example, data "free" skips getChannel and
                        // ends loading here.
                        view.stopLoading()
                    }

                    override fun onFailure(call: Call<BaseModel<String>?>, t: Throwable) {
                        Log.e("onFailure", t.message)
                        view.stopLoading()
                        view.showErrorMessage(t.message)
                    }
                })
        } else {
            view.showNoInternetMessage(nocallback)
        }
    }

    /**
     * Reached from IsPaid, it relies on loading having been started there, and its own callbacks
     * end it.
     */
    fun getChannel() {
        val nocallback = object : NoInternetConnectionCallBack {
            override fun execute() {
                getChannel()
            }
        }
        if (ConnectionManager().isConnected(view.context)) {
            UserInfoSingleton.getInstance(view.context).userInfo
            ApiClient().getClient(view.context).getChannel()
                .enqueue(object : Callback<BaseModel<Channel>?> {
                    override fun onResponse(
                        call: Call<BaseModel<Channel>?>,
                        response: retrofit2.Response<BaseModel<Channel>?>
                    ) {
                        // Loading ends first on every answer, so a non-success code ends silently,
                        // with no message and no onSuccess.
                        view.stopLoading()
                        response.code()
                        if (response.isSuccessful) {
                            // The url is saved before onSuccess runs, so a view that reads the
                            // saved channel in its handler already finds it; a null body or null
                            // data saves null.
                            appPreferenceManager.saveChannel(response.body()?.data?.url)
                            view.onSuccess(response.body()!!.data)
                        }
                    }

                    override fun onFailure(call: Call<BaseModel<Channel>?>, t: Throwable) {
                        Log.e("onFailure", t.message)
                        view.stopLoading()
                        view.showErrorMessage(t.message)
                    }
                })
        } else {
            view.showNoInternetMessage(nocallback)
        }
    }

    /**
     * Runs at construction, so the view's context must already be available when the presenter is
     * created.
     */
    init {
        appPreferenceManager = AppPreferenceManager.getInstance(view.context)
    }
}
