/*
 * Final password-reset step, which reads a new password and its confirmation. It passes them,
 * together with the "email" and "code" arguments, to ForgotPresenter.newPassword. A blank or
 * mismatched password comes back through passwordRequired or passwordNotMatched, and the email
 * callbacks do nothing because this screen has no email field. On success it shows a confirmation
 * toast and restarts into LandingActivity through LanguageHelper.
 */
package com.health.creen.ui.fragments.landing.forgot_pass

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.health.creen.BaseFragment
import com.health.creen.R
import com.health.creen.helpers.LanguageHelper
import com.health.creen.ui.activities.landing.LandingActivity
import com.health.creen.utils.AppPreferenceManager
import com.health.creen.utils.extenstions.longToast

import kotlinx.android.synthetic.main.fragment_forgot_three.view.*

class ForgotThreeFragment : BaseFragment(), ForgotView {

    private lateinit var forgotPresenter: ForgotPresenter
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_forgot_three, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (AppPreferenceManager.getInstance(context).language != "en") {
            view.bckImg.scaleX = 1F
        }
        view.bckImg.setOnClickListener {
            activity!!.onBackPressed()
        }
        forgotPresenter = ForgotPresenter(this)

        view.continueBtn.setOnClickListener {
            // Both arguments are unwrapped with !!, so the fragment must be created with a bundle
            // holding "email" and "code", or the click throws a NullPointerException.
            forgotPresenter.newPassword(
                arguments?.getString("email")!!,
                arguments?.getString("code")!!,
                requireView().etPass.text.toString(),
                requireView().etConfirmPass.text.toString()
            )
        }
    }

    // The result value is ignored; reaching onSuccess alone means the server accepted the new
    // password.
    override fun onSuccess(result: Any?) {
        super.onSuccess(result)
        longToast(getString(R.string.password_updated))
        LanguageHelper(context).restartActivity(LandingActivity::class.java)


    }

    override fun userNameRequired() {
    }

    override fun emailNotValid() {
    }

    override fun passwordRequired() {
        // An empty password is flagged on the password field, while a mismatch is shown only as a
        // toast and leaves the confirmation field unmarked.
        view!!.etPass.error = getString(R.string.validation_empty_message)
    }

    override fun passwordNotMatched() {
        longToast(getString(R.string.pass_validation_message))
    }
}
