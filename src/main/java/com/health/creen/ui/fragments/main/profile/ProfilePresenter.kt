/*
 * Sends the user's profile requests to the server and reports each result to a MainRequest view:
 * editing the profile, loading a profile, following or unfollowing a user, and listing followings
 * or followers. Every public method first checks connectivity. When the device is offline, it
 * gives the view a callback that calls the same method again with the same arguments. When online,
 * it enqueues an asynchronous Retrofit call, and the outcomes map the same way in every method: a
 * 2xx response goes to onSuccess, 401 goes to onFailure with the server_error string, any other
 * status goes to showServerUnderMaintenance, and a transport failure goes to showErrorMessage.
 * Only editProfile and getFollowers show and hide a loading indicator.
 */
package com.health.creen.ui.fragments.main.profile

import android.content.Context
import android.telephony.TelephonyManager

import com.health.creen.MainRequest
import com.health.creen.R
import com.health.creen.UserInfoSingleton
import com.health.creen.helpers.NoInternetConnectionCallBack
import com.health.creen.ui.fragments.landing.register.RegisterView
import com.health.creen.ui.models.BaseModel
import com.health.creen.ui.models.Followers
import com.health.creen.ui.models.Followings
import com.health.creen.ui.models.Profile
import com.health.creen.ui.models.UserModel
import com.health.creen.utils.ApiClient
import com.health.creen.utils.ConnectionManager
import com.health.creen.utils.extenstions.isValidEmail
import com.health.creen.utils.extenstions.toRequestBody

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds only the view and keeps no state between calls, so each call builds its own client through
 * ApiClient and runs independently of the others.
 */
class ProfilePresenter(private val view: MainRequest) {

    /**
     * Validates the fields, then sends them as a multipart update; profile is a local image file
     * path, or null to send no image part.
     */
    fun editProfile(
        name: String,
        mobile: String,
        email: String,
        password: String,
        address: String,
        gender: String,
        about: String,
        profile: String?
    ) {
        // Retry hook for the offline case: running it calls editProfile again with identical
        // arguments, so validation and the connectivity check are both repeated.
        val back = object : NoInternetConnectionCallBack {
            override fun execute() {
                editProfile(
                    name,
                    mobile,
                    email,
                    password,
                    address,
                    gender,
                    about,
                    profile
                )
            }
        }

        // The stored user's id identifies whose profile is updated; it is read before the
        // connectivity check, so it is read even when offline.
        val userInfo = UserInfoSingleton.getInstance(view.context).userInfo
        var profilePart: MultipartBody.Part? = null
        // Supplies the SIM country ISO code that is sent as one of the update fields.
        val tm: TelephonyManager =
            view.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        if (ConnectionManager().isConnected(view.context)) {
            // Checks run in a fixed order (name, mobile, email, password, then email format), and
            // the first one that fails reports to the view and returns before loading starts.
            // Trimming removes every character up to and including space, so control characters
            // count as blank; for example, name "Ann" with mobile " \t" triggers mobileRequired
            // and email is never checked.
            if (name.trim { it <= ' ' }.isEmpty()) {
                (view as RegisterView).nameRequired()
                return
            }
            if (mobile.trim { it <= ' ' }.isEmpty()) {
                (view as RegisterView).mobileRequired()
                return
            }


            if (email.trim { it <= ' ' }.isEmpty()) {
                (view as RegisterView).emailRequired()
                return
            }
            if (password.trim { it <= ' ' }.isEmpty()) {
                (view as RegisterView).passwordRequired()
                return
            }
            // The format check sees the trimmed email, while the request body below is built from
            // the untrimmed email string.
            if (!email.trim { it <= ' ' }.isValidEmail()) {
                (view as RegisterView).emailNotValid()
                return
            }

            if (profile != null) {
                val file = File(profile)
                val requestFile: RequestBody =
                    RequestBody.create(MediaType.parse("image/*"), file)
                profilePart =
                    MultipartBody.Part.createFormData("profile", file.name, requestFile)
            }
            // Loading starts only after every validation check passes; both callbacks stop it
            // before they report anything.
            view.startLoading()
            val api = ApiClient().getClient(view.context)
            // Arguments are positional and must match the API method's parameter order; the id is
            // turned into a string before it becomes a request body.
            api.updateProfile(
                userInfo.id.toString().toRequestBody(),
                name.toRequestBody(),
                mobile.toRequestBody(),
                email.toRequestBody(),
                password.toRequestBody(),
                address.toRequestBody(),
                gender.toRequestBody(),
                about.toRequestBody(),
                tm.simCountryIso.toRequestBody(),

                profilePart
            ).enqueue(object : Callback<BaseModel<UserModel>> {
                // Runs when no HTTP response arrived at all; the message passed to the view may be
                // null.
                override fun onFailure(call: Call<BaseModel<UserModel>>?, t: Throwable?) {
                    view.stopLoading()
                    view.showErrorMessage(t?.message)
                }

                override fun onResponse(
                    call: Call<BaseModel<UserModel>>?,
                    response: Response<BaseModel<UserModel>>?
                ) {
                    // Only 2xx counts as success, and only 401 is treated apart; for example, a
                    // 404 or a 500 both lead to the maintenance screen.
                    val code = response!!.code()
                    view.stopLoading()
                    when {
                        response.isSuccessful -> {
                            // Passes the body's data, the updated user, to the view.
                            view.onSuccess(response.body()!!.data)
                        }
                        code == 401 -> {
                            view.onFailure(view.context.getString(R.string.server_error))
                        }
                        else -> {
                            view.showServerUnderMaintenance()
                        }
                    }
                }

            })
        } else {
            // Offline: the view receives the retry callback instead of a request being made.
            view.showNoInternetMessage(back)
        }
    }

    /**
     * A userId of 0, the default, means the signed-in user; getProfile() loads your own profile
     * and any other value loads that user. No loading indicator is shown.
     */
    fun getProfile(userId: Int = 0) {
        val back = object : NoInternetConnectionCallBack {
            override fun execute() {
                getProfile(userId)
            }
        }
        val userInfo = UserInfoSingleton.getInstance(view.context).userInfo
        if (ConnectionManager().isConnected(view.context)) {
            val api = ApiClient().getClient(view.context)
            // For example, with a stored id of 17, getProfile() requests profile 17 and
            // getProfile(42) requests profile 42.
            api.getProfile(if (userId == 0) userInfo.id!! else userId).enqueue(object :
                Callback<BaseModel<Profile>> {
                override fun onFailure(call: Call<BaseModel<Profile>>?, t: Throwable?) {
                    view.showErrorMessage(t?.message)
                }

                override fun onResponse(
                    call: Call<BaseModel<Profile>>?,
                    response: Response<BaseModel<Profile>>?
                ) {
                    val code = response!!.code()
                    when {
                        response.isSuccessful -> {
                            // Hands the Profile data from the body to the view.
                            view.onSuccess(response.body()!!.data)
                        }
                        code == 401 -> {
                            view.onFailure(view.context.getString(R.string.server_error))
                        }
                        else -> {
                            view.showServerUnderMaintenance()
                        }
                    }
                }

            })
        } else {
            view.showNoInternetMessage(back)
        }
    }

    /**
     * Unfollows by numeric id; on success the view gets the literal string "success" rather than
     * any response data.
     */
    fun unFollowUser(userId: Int) {
        val back = object : NoInternetConnectionCallBack {
            override fun execute() {
                unFollowUser(userId)
            }
        }

        if (ConnectionManager().isConnected(view.context)) {
            val api = ApiClient().getClient(view.context)
            // The response is typed as UserModel, but its body is never read.
            api.unFollow(userId).enqueue(object : Callback<BaseModel<UserModel>> {
                override fun onFailure(call: Call<BaseModel<UserModel>>?, t: Throwable?) {
                    view.showErrorMessage(t?.message)
                }

                override fun onResponse(
                    call: Call<BaseModel<UserModel>>?,
                    response: Response<BaseModel<UserModel>>?
                ) {
                    val code = response!!.code()
                    when {
                        response.isSuccessful -> {
                            // The same literal that followUser sends, so the view cannot tell from
                            // this value which action finished.
                            view.onSuccess("success")
                        }
                        code == 401 -> {
                            view.onFailure(view.context.getString(R.string.server_error))
                        }
                        else -> {
                            view.showServerUnderMaintenance()
                        }
                    }
                }

            })
        } else {
            view.showNoInternetMessage(back)
        }
    }

    /**
     * Follows by numeric id; the Followers body in the response is ignored and only the status
     * matters.
     */
    fun followUser(userId: Int) {
        val back = object : NoInternetConnectionCallBack {
            override fun execute() {
                followUser(userId)
            }
        }
        if (ConnectionManager().isConnected(view.context)) {
            val api = ApiClient().getClient(view.context)
            // Failures and non-2xx statuses are handled exactly as in unFollowUser.
            api.follow(userId).enqueue(object : Callback<BaseModel<Followers>> {
                override fun onFailure(call: Call<BaseModel<Followers>>?, t: Throwable?) {
                    view.showErrorMessage(t?.message)
                }

                override fun onResponse(
                    call: Call<BaseModel<Followers>>?,
                    response: Response<BaseModel<Followers>>?
                ) {
                    val code = response!!.code()
                    when {
                        response.isSuccessful -> {
                            view.onSuccess("success")
                        }
                        code == 401 -> {
                            view.onFailure(view.context.getString(R.string.server_error))
                        }
                        else -> {
                            view.showServerUnderMaintenance()
                        }
                    }
                }

            })
        } else {
            view.showNoInternetMessage(back)
        }
    }

    /**
     * Takes the user id as a String, unlike the follow methods, and shows no loading indicator,
     * unlike getFollowers.
     */
    fun getFollowings(userId: String) {
        val back = object : NoInternetConnectionCallBack {
            override fun execute() {
                getFollowings(userId)
            }
        }

        if (ConnectionManager().isConnected(view.context)) {
            val api = ApiClient().getClient(view.context)
            // On success the view receives the list from the body's data field.
            api.getFollowings(userId).enqueue(object : Callback<BaseModel<List<Followings>>> {
                override fun onFailure(call: Call<BaseModel<List<Followings>>>?, t: Throwable?) {
                    view.showErrorMessage(t?.message)
                }

                override fun onResponse(call: Call<BaseModel<List<Followings>>>?, response: Response<BaseModel<List<Followings>>>?) {
                    val code = response!!.code()
                    when {
                        response.isSuccessful -> {
                            view.onSuccess(
                                response.body()!!.data
                            )
                        }
                        code == 401 -> {
                            view.onFailure(view.context.getString(R.string.server_error))

                        }
                        else -> {
                            view.showServerUnderMaintenance()
                        }
                    }
                }

            })
        } else {
            view.showNoInternetMessage(back)
        }
    }

    /**
     * Same flow as getFollowings, with a loading indicator added around the request.
     */
    fun getFollowers(userId: String) {
        val back = object : NoInternetConnectionCallBack {
            override fun execute() {
                getFollowers(userId)
            }
        }

        if (ConnectionManager().isConnected(view.context)) {
            // Started only on the online path, so the offline retry never leaves a spinner
            // showing.
            view.startLoading()
            val api = ApiClient().getClient(view.context)
            api.getFollowers(userId).enqueue(object : Callback<BaseModel<List<Followers>>> {

                override fun onFailure(call: Call<BaseModel<List<Followers>>>?, t: Throwable?) {
                    // Stopped before the error is shown, so the indicator clears on transport
                    // failure too.
                    view.stopLoading()

                    view.showErrorMessage(t?.message)
                }

                override fun onResponse(call: Call<BaseModel<List<Followers>>>?, response: Response<BaseModel<List<Followers>>>?) {
                    val code = response!!.code()
                    // Stopped before branching, so every status (success, 401 or other) clears the
                    // indicator.
                    view.stopLoading()

                    when {
                        response.isSuccessful -> {
                            view.onSuccess(
                                response.body()!!.data
                            )
                        }
                        code == 401 -> {
                            view.onFailure(view.context.getString(R.string.server_error))

                        }
                        else -> {
                            view.showServerUnderMaintenance()
                        }
                    }
                }

            })
        } else {
            // Offline: the view gets the retry callback, which calls getFollowers with the same
            // id.
            view.showNoInternetMessage(back)
        }
    }
}
