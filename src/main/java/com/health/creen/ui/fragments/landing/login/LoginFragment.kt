/*
 * Shows the login form and hands the typed username and password to LoginPresenter, which calls
 * back through LoginView with empty-field errors or a result. On a UserModel result, the
 * credentials and the serialized user are stored in AppPreferenceManager and the profile is
 * written to Firebase. MainActivity then replaces this activity. The register and forgot-password
 * links push their fragments on top.
 */
package com.health.creen.ui.fragments.landing.login

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.firebase.client.Firebase
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.health.creen.BaseFragment
import com.health.creen.R
import com.health.creen.ui.activities.main.MainActivity
import com.health.creen.ui.fragments.landing.forgot_pass.ForgotOneFragment
import com.health.creen.ui.fragments.landing.register.RegisterFragment
import com.health.creen.ui.models.UserModel
import com.health.creen.utils.AppPreferenceManager
import com.health.creen.utils.extenstions.addFragment

import kotlinx.android.synthetic.main.fragment_login.*

class LoginFragment : BaseFragment(), LoginView {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Sets the Android context for the Firebase client before any reference is built;
        // updateInformation creates one later and relies on this having run.
        Firebase.setAndroidContext(context)
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    // Assigned in onViewCreated; the login button click is the only place that uses it.
    private lateinit var presenter: LoginPresenter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter = LoginPresenter(this)
        registerBtn.setOnClickListener {
            addFragment(this, RegisterFragment())
        }

        forgetPassTv.setOnClickListener {
            addFragment(this, ForgotOneFragment())
        }

        loginBtn.setOnClickListener {
            presenter.loginClicked(etUserName.text.toString(), etPass.text.toString())
        }
    }

    override fun userNameRequired() {
        etUserName.error = getString(R.string.username_validation_empty_message)
    }

    override fun userPasswordRequired() {
        etPass.error = getString(R.string.password_validation_empty_message)
    }

    // Responses of any type other than UserModel get only the base handling, so the user stays on
    // the login screen.
    override fun onSuccess(response: Any?) {
        super.onSuccess(response)
        if (response is UserModel) {
            // The saved values are read from the fields when the response arrives, not taken from
            // the request.
            AppPreferenceManager.getInstance(activity).saveUserName(etUserName.text.toString())
            AppPreferenceManager.getInstance(activity).saveUserPassword(etPass.text.toString())

            updateInformation(response)

            // The whole UserModel is stored as a Gson JSON string, so readers must parse it back
            // into a compatible type.
            AppPreferenceManager.getInstance(activity).saveUserInfo(Gson().toJson(response))
            startActivity(Intent(activity!!, MainActivity::class.java))
            // Finishing the host activity keeps Back in MainActivity from returning to this login
            // screen.
            activity?.finish()
        }
    }

    // Publishes the user's profile under their mobile number in the Firebase "users" node, which
    // others read; the password is not published there, and null clears an earlier copy.
    private fun updateInformation(userModel: UserModel) {
        val ref = Firebase("https://YOUR_FIREBASE_PROJECT.firebaseio.com//users")
        // Each write below is a separate setValue on the child keyed by userModel.mobile, not one
        // atomic update.
        ref.child(userModel.mobile).child("password").setValue(null)
        ref.child(userModel.mobile).child("name").setValue(userModel.name)
        ref.child(userModel.mobile).child("id").setValue(userModel.id)
        ref.child(userModel.mobile).child("email").setValue(userModel.email)
        ref.child(userModel.mobile).child("phone").setValue("+2" + userModel.mobile)
        ref.child(userModel.mobile).child("fcmToken").setValue(FirebaseInstanceId.getInstance().token)
        // The online flag is stored as the string "true", not a boolean, so readers must compare
        // strings.
        ref.child(userModel.mobile).child("online").setValue("true")
        // A null profile is published as the literal text "no image".
        ref.child(userModel.mobile).child("image").setValue(userModel.profile ?: "no image")
    }
}
