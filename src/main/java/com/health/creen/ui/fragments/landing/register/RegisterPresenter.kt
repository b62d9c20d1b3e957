/*
 * Validates registration input in a fixed order, stops at the first failure and tells the view
 * which rule broke, then sends the request through ApiClient if a connection is available. The
 * Retrofit callback routes results back to the view: on success the body's data goes to onSuccess,
 * on 401 the server's message is shown, and other failures show a maintenance or error message.
 * When offline, the view gets a callback that re-runs registerClicked with the same arguments, so
 * the attempt can be retried.
 */
package com.health.creen.ui.fragments.landing.register

import android.content.Context
import android.telephony.TelephonyManager

import com.health.creen.helpers.NoInternetConnectionCallBack
import com.health.creen.ui.models.BaseModel
import com.health.creen.ui.models.UserModel
import com.health.creen.utils.ApiClient
import com.health.creen.utils.ConnectionManager
import com.health.creen.utils.extenstions.isValidEmail

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterPresenter(private val view: RegisterView) {

    fun registerClicked(
            name: String, mobile: String,
            email: String, password: String, confirmPassword: String,
            address:String,gender:String,
    ) {

        val telephonyManager = view.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // The retry captures the original arguments, so a retry repeats every validation and
        // connectivity check.
        val back = object :NoInternetConnectionCallBack{
            override fun execute() {
                registerClicked(  name ,   mobile ,
                  email ,   password ,  confirmPassword ,
                    address ,   gender )
            }

        }

        // Each check returns early, so only the first problem is reported: an empty name together
        // with a bad email shows only the name error.
        if (name.trim().isEmpty()) {
            view.nameRequired()
            return
        }
        if (mobile.trim().isEmpty()) {
            view.mobileRequired()
            return
        }
        if (email.trim().isEmpty()) {
            view.emailRequired()
            return
        }
        // The format is checked only after emptiness, so a blank email gets emailRequired, not
        // emailNotValid.
        if (!email.trim().isValidEmail()) {
            view.emailNotValid()
            return
        }
        if (password.trim().isEmpty()) {
            view.passwordRequired()
            return
        }
        if (confirmPassword.trim().isEmpty()) {
            view.confirmPasswordRequired()
            return
        }
        // This comparison uses the untrimmed strings, so "abc" and "abc " count as not matching.
        if (password != confirmPassword) {
            view.passwordNotMatched()
            return
        }

        if (ConnectionManager().isConnected(view.context)) {
            view.startLoading()
            ApiClient().getClient(view.context).register(name, mobile, email, password, address, gender, "eg").enqueue(object : Callback<BaseModel<UserModel>> {
                override fun onFailure(call: Call<BaseModel<UserModel>>?, t: Throwable?) {
                    view.stopLoading()
                    view.showErrorMessage(t?.message)
                }

                override fun onResponse(
                        call: Call<BaseModel<UserModel>>?,
                        response: Response<BaseModel<UserModel>>?
                ) {
                    val statusCode = response!!.code()
                    if (response.isSuccessful) {
                        // Only the data field of the body is passed on, and the fragment acts on
                        // it only if it is a UserModel.
                        view.onSuccess(response.body()!!.data)
                    } else {
                        // A 401 error body is parsed as JSON, and its error.message text is shown
                        // as a short toast.
                        if (statusCode == 401) {
                            view.stopLoading()
                            val json = JSONObject(response.errorBody()!!.string())
                            val message = json.getJSONObject("error").getString("message")
                            view.shortToast(message)
                        } else {
                            // Any other non-success code, such as 500 or 422, is treated as server
                            // maintenance.
                            view.showServerUnderMaintenance()
                            view.stopLoading()
                        }
                    }
                }
            })
        } else
            view.showNoInternetMessage(back)
    }


}
