/*
 * Collects the registration form and hands it to RegisterPresenter, which validates it and calls
 * the server, then reports back through the RegisterView callbacks implemented here. A validation
 * failure marks the matching field with an error, or shows a toast for a password mismatch. On a
 * UserModel success the fragment saves the credentials and the serialized user in
 * AppPreferenceManager, writes a profile node to the Firebase database keyed by mobile, opens
 * MainActivity and finishes the host activity. The presenter is created in onViewCreated, so the
 * click handler that uses it can only fire after that.
 */
package com.health.creen.ui.fragments.landing.register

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
import com.health.creen.ui.models.UserModel
import com.health.creen.utils.AppPreferenceManager
import com.health.creen.utils.extenstions.longToast

import kotlinx.android.synthetic.main.fragment_register.*

class RegisterFragment : BaseFragment() , RegisterView {

    private lateinit var presenter : RegisterPresenter

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
                R.layout.fragment_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        // The presenter reads view.context, so it is built once the view exists, and lateinit
        // means any use before this line throws.
        presenter = RegisterPresenter(this)
        // Address and gender are fixed values, not read from the form, and field texts are passed
        // untrimmed because the presenter trims only for its checks.
        continueBtn.setOnClickListener {
            presenter.registerClicked(
                    etFullName.text.toString(),
                    etNumber.text.toString(),
                    etEmail.text.toString(),
                    etPass.text.toString(),
                    etConfirmPass.text.toString(),
                    "31 11asdasda","male"
            )
        }
        bckImg.setOnClickListener {
            activity!!.onBackPressed()
        }
    }

    private fun setupToolbar() {
        toolbarTv.text = getString(R.string.register_hint)
        // scaleX is set to 1f only when the stored language is not "en", and otherwise the
        // layout's own value stays.
        if (AppPreferenceManager.getInstance(context).getLanguage() != "en")
            bckImg.scaleX=1f
    }

    override fun onSuccess(obj: Any?) {
        super.onSuccess(obj)
        // Any other object type gets only the base handling, so nothing is saved and no navigation
        // happens.
        if (obj is UserModel) {
            // The typed email and password are stored rather than values from obj, so the saved
            // login is exactly what was sent to register.
            AppPreferenceManager.getInstance(activity)
                    .saveUserName(etEmail.text.toString())
            AppPreferenceManager.getInstance(activity)
                    .saveUserPassword(etPass.text.toString())
            AppPreferenceManager.getInstance(activity)
                    .saveUserInfo(Gson().toJson(obj))
            startActivity(Intent(activity!!, MainActivity::class.java))
            updateInformation(obj)
            activity?.finish()
        }
    }

    override fun nameRequired() {
        etFullName.error = getString(R.string.validation_empty_message)
    }

    override fun mobileRequired() {
        etNumber.error = getString(R.string.validation_empty_message)
    }

    override fun emailRequired() {
        etEmail.error = getString(R.string.validation_empty_message)
    }

    override fun passwordRequired() {
        etPass.error = getString(R.string.validation_empty_message)
    }

    override fun emailNotValid() {
        etEmail.error = getString(R.string.email_validation_message)
    }

    // A mismatch belongs to no single field, so it is shown as a toast instead of a field error.
    override fun passwordNotMatched() {
        longToast(this, getString(R.string.pass_validation_message))
    }

    override fun confirmPasswordRequired() {
        etConfirmPass.error = getString(R.string.validation_empty_message)
    }

    // Each value is a separate setValue under the mobile-keyed child, so every field is written on
    // its own.
    private fun updateInformation(it: UserModel) {
        val ref = Firebase("https://demo-project.example//users")
        // others read this node, so the password stays out of it
        ref.child(it.mobile).child("password").setValue(null)
        ref.child(it.mobile).child("name").setValue(it.name)
        ref.child(it.mobile).child("id").setValue(it.id)
        ref.child(it.mobile).child("email").setValue(it.email)
        // The "+2" prefix is joined to the raw mobile text, for example "1001234567" becomes
        // "+21001234567".
        ref.child(it.mobile).child("phone").setValue("+2" + it.mobile)
        // If no token has been issued yet this passes null, and Firebase then removes the fcmToken
        // child.
        ref.child(it.mobile).child("fcmToken").setValue(FirebaseInstanceId.getInstance().token)
        ref.child(it.mobile).child("online").setValue("true")
        // A null profile is stored as the literal "no image" rather than left absent.
        ref.child(it.mobile).child("image").setValue(it.profile?:"no image")
    }

}
