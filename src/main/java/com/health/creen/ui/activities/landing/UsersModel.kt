/*
 * Fetches the user list through ApiClient when ConnectionManager reports a connection, and reports
 * every outcome to the MainRequest it was built with. Success passes the body's data to onSuccess,
 * and 401 gives a server error toast. Any other error code is reported as maintenance, and a
 * transport failure stops loading and shows the message. With no connection, showNoInternetMessage
 * receives a callback that retries the whole call.
 */
package com.health.creen.ui.activities.landing

import android.util.Log
import com.health.creen.MainRequest
import com.health.creen.R
import com.health.creen.helpers.NoInternetConnectionCallBack
import com.health.creen.ui.models.BaseModel
import com.health.creen.ui.models.UserModel
import com.health.creen.utils.ApiClient
import com.health.creen.utils.ConnectionManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UsersModel(val mainRequest: MainRequest) {

    fun getUsers() {

        // Executing this callback runs getUsers again from the start, including the connection
        // check.
        val backCall = object : NoInternetConnectionCallBack {

            override fun execute() {

                getUsers()
            }
        }

        val hasConnected = ConnectionManager().isConnected(mainRequest.getContext())

        if (hasConnected) {

            ApiClient().getClient(mainRequest.getContext()).getUsers()
                .enqueue(object : Callback<BaseModel<List<UserModel>>?> {
                    override fun onResponse(
                        call: Call<BaseModel<List<UserModel>>?>?,
                        response: Response<BaseModel<List<UserModel>>?>?
                    ) {
                        val responseCode: Int = response!!.code()
                        if (response.isSuccessful) {

                            // Only data is forwarded, and the body must be non-null because of
                            // body()!!.
                            mainRequest.onSuccess(response.body()!!.data)
                        } else {

                            // 401 gives the generic server error toast. Any other failing code,
                            // such as 404 or 500, is treated as server maintenance.
                            if (responseCode == 401) {
                                mainRequest.shortToast(mainRequest.getContext().getString(R.string.server_error))
                            } else {
                                mainRequest.showServerUnderMaintenance() // server under maintenance
                            }
                        }
                    }

                    override fun onFailure(call: Call<BaseModel<List<UserModel>>?>?, t: Throwable?) {
                        Log.e("onFailure", t?.message)
                        // Only this failure path calls stopLoading; on any HTTP response the
                        // receiver must stop loading itself.
                        mainRequest.stopLoading()
                        mainRequest.showErrorMessage(t?.message)
                    }
                })
        } else {
            mainRequest.showNoInternetMessage(backCall)
        }
    }

}
