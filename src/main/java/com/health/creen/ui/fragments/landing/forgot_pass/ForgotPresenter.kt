/*
 * Validates input for the three password-reset steps and issues the matching Retrofit call,
 * reporting results to the MainRequest it was built with. Each method checks its fields first,
 * then connectivity, and only then enqueues the request. Every callback branch calls stopLoading
 * after startLoading. A 2xx status passes the body's data to onSuccess, while failures become
 * toasts, error messages or the maintenance screen. Validation failures are reported by casting
 * the view to ForgotView, so the object passed in must implement both interfaces or a
 * ClassCastException is thrown.
 */
package com.health.creen.ui.fragments.landing.forgot_pass

import com.health.creen.MainRequest
import com.health.creen.R
import com.health.creen.helpers.NoInternetConnectionCallBack
import com.health.creen.ui.models.BaseModel
import com.health.creen.utils.ApiClient
import com.health.creen.utils.ConnectionManager
import com.health.creen.utils.extenstions.isValidEmail

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotPresenter(private val view: MainRequest) {

    fun forgotPass(email: String) {
        // This is the retry hook for the no-internet prompt. execute re-enters forgotPass with the
        // same email, so validation and the connectivity check run again from the top.
        val callBack = object : NoInternetConnectionCallBack {
            override fun execute() {
                forgotPass(email)
            }
        }
        if (email.trim { it <= ' ' }.isEmpty()) {
            (view as ForgotView).userNameRequired()
        } else {
            if (email.trim { it <= ' ' }.isValidEmail()) {
                if (ConnectionManager().isConnected(view.context)) {
                    view.startLoading()
                    ApiClient().getClient(view.context).forgotPass(
                        email
                    ).enqueue(object : Callback<BaseModel<String>> {
                        override fun onFailure(call: Call<BaseModel<String>>?, t: Throwable?) {
                            view.stopLoading()
                            // A transport failure with no HTTP response shows the throwable's
                            // localized message as a toast and also passes its message to
                            // showErrorMessage. Either message may be null.
                            view.shortToast(t?.localizedMessage)
                            view.showErrorMessage(t?.message)
                        }

                        override fun onResponse(
                            call: Call<BaseModel<String>>?,
                            response: Response<BaseModel<String>>?
                        ) {
                            // Every HTTP status arrives here. isSuccessful covers 200-299, so a
                            // 400 or 500 goes to the when below.
                            val code = response!!.code()
                            view.stopLoading()
                            if (response.isSuccessful) {
                                // onSuccess receives only the model's data field, not the whole
                                // body.
                                view.onSuccess(response.body()!!.data)
                            } else {
                                when (code) {

                                    // A 400 is shown as the no_email text, and every other non-2xx
                                    // status is shown as the server being under maintenance.
                                    400 -> {
                                        view.shortToast(view.context.getString(R.string.no_email))
                                    }
                                    else -> {
                                        view.showServerUnderMaintenance()
                                        view.stopLoading()
                                    }
                                }
                            }
                        }
                    })
                } else {
                    view.showNoInternetMessage(callBack)
                }
            } else
                (view as ForgotView).emailNotValid()
        }
    }

    fun verifyCode(email: String, code: String) {
        // Uses the same retry pattern as forgotPass. It captures the code parameter, which the val
        // inside onResponse later shadows with the HTTP status.
        val callBack = object : NoInternetConnectionCallBack {
            override fun execute() {
                verifyCode(email, code)
            }
        }
        if (email.trim { it <= ' ' }.isEmpty()) {
            (view as ForgotView).userNameRequired()
        } else {
            if (email.trim { it <= ' ' }.isValidEmail()) {
                if (ConnectionManager().isConnected(view.context)) {
                    view.startLoading()
                    // Only the email is validated before this call, so the code is sent as given,
                    // even if blank.
                    ApiClient().getClient(view.context).checkCode(
                        email, code
                    ).enqueue(object : Callback<BaseModel<String>> {
                        override fun onFailure(call: Call<BaseModel<String>>?, t: Throwable?) {
                            view.stopLoading()
                            view.shortToast(t?.localizedMessage)
                            view.showErrorMessage(t?.message)
                        }

                        override fun onResponse(
                            call: Call<BaseModel<String>>?,
                            response: Response<BaseModel<String>>?
                        ) {
                            val code = response!!.code()
                            view.stopLoading()
                            if (response.isSuccessful) {
                                view.onSuccess(response.body()!!.data)
                            } else {
                                when (code) {

                                    // For a 401 the error body is parsed as JSON and the text at
                                    // error.message is toasted. A body without that shape makes
                                    // JSONObject or getJSONObject throw inside the callback.
                                    401 -> {
                                        view.stopLoading()
                                        val errObj = JSONObject(response.errorBody()!!.string()).getJSONObject("error")
                                        view.shortToast(errObj.getString("message"))
                                    }
                                    else -> {
                                        view.showServerUnderMaintenance()
                                        view.stopLoading()
                                    }
                                }
                            }
                        }
                    })
                } else {
                    view.showNoInternetMessage(callBack)
                }
            } else
                (view as ForgotView).emailNotValid()
        }
    }

    fun newPassword(email: String, code: String, pass: String, confirmPassword: String) {
        val callBack = object : NoInternetConnectionCallBack {
            override fun execute() {
                newPassword(
                    email, code, pass, confirmPassword
                )
            }
        }
        // Only the password is checked for blank, using the same trim rule. The comparison with
        // confirmPassword is exact, so "abc" and "abc " count as different. Email and code are not
        // validated here and pass through as received.
        if (pass.trim { it <= ' ' }.isEmpty()) {
            (view as ForgotView).passwordRequired()
        } else {

            if (pass != confirmPassword) {
                (view as ForgotView).passwordNotMatched()

            } else {
                if (ConnectionManager().isConnected(view.context)) {
                    view.startLoading()
                    // The server receives only the password, because confirmPassword is used just
                    // for the local match check.
                    ApiClient().getClient(view.context).newPass(
                        email, code, pass
                    ).enqueue(object : Callback<BaseModel<String>> {
                        override fun onFailure(call: Call<BaseModel<String>>?, t: Throwable?) {
                            view.stopLoading()
                            view.shortToast(t?.localizedMessage)
                            view.showErrorMessage(t?.message)
                        }

                        override fun onResponse(
                            call: Call<BaseModel<String>>?,
                            response: Response<BaseModel<String>>?
                        ) {
                            val code = response!!.code()
                            view.stopLoading()
                            if (response.isSuccessful) {
                                view.onSuccess(response.body()!!.data)
                            } else {
                                when (code) {

                                    // Outcomes map the same way as in forgotPass: a 400 shows the
                                    // no_email text and any other failure status shows the
                                    // maintenance screen.
                                    400 -> {
                                        view.shortToast(view.context.getString(R.string.no_email))
                                    }
                                    else -> {
                                        view.showServerUnderMaintenance()
                                        view.stopLoading()
                                    }
                                }
                            }
                        }
                    })
                } else {
                    view.showNoInternetMessage(callBack)
                }
            }
        }


    }
}
