/*
 * Validates login input, runs the login request and reports every outcome back to LoginView. Empty
 * fields are reported one at a time, username first. Without a connection, a retry callback is
 * handed to the view. Otherwise the request goes out through ApiClient with the SIM country code,
 * and the response either delivers the user data to onSuccess or shows an error.
 */
package com.health.creen.ui.fragments.landing.login

import android.content.Context
import android.telephony.TelephonyManager

import com.health.creen.R
import com.health.creen.helpers.NoInternetConnectionCallBack
import com.health.creen.ui.models.BaseModel
import com.health.creen.ui.models.UserModel
import com.health.creen.utils.ApiClient
import com.health.creen.utils.ConnectionManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginPresenter(private val view: LoginView) {
    fun loginClicked(userName: String, password: String) {
        // When the view runs this callback, the whole check repeats with the same username and
        // password, including validation and the connectivity test.
        val back = object : NoInternetConnectionCallBack {
            override fun execute() {
                loginClicked(userName, password)
            }
        }

        val tm = view.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // The predicate trims spaces and control characters, so an input such as "  " counts as
        // empty.
        if (userName.trim { it <= ' ' }.isEmpty()) {
            view.userNameRequired()
        } else if (password.trim { it <= ' ' }.isEmpty()) {
            view.userPasswordRequired()
        } else {
            if (ConnectionManager().isConnected(view.context)) {

                // This callback calls stopLoading only in the failure and non-successful branches
                // below.
                view.startLoading()

                ApiClient().getClient(view.context).login(userName, password, tm.simCountryIso).enqueue(object : Callback<BaseModel<UserModel>> {
                    override fun onFailure(call: Call<BaseModel<UserModel>>?, t: Throwable?) {
                        view.stopLoading()
                        view.shortToast(t?.localizedMessage)
                        view.showErrorMessage(t?.message)
                    }

                    override fun onResponse(call: Call<BaseModel<UserModel>>?, response: Response<BaseModel<UserModel>>?) {
                        if (response!!.isSuccessful) {
                            view.onSuccess(response.body()!!.data)
                        } else {
                            // Any non-2xx status, whatever its cause, is shown as invalid
                            // credentials.
                            view.shortToast(view.context.getString(R.string.invalid_credential))
                            view.stopLoading()
                        }
                    }

                })
            } else {
                view.showNoInternetMessage(back)
            }
        }
    }

}
