/*
 * Collects the email for the first password-reset step. The Continue button hands the field text
 * to ForgotPresenter.forgotPass, which reports bad input back through userNameRequired or
 * emailNotValid, or calls onSuccess once the request succeeds. onSuccess then opens
 * ForgotTwoFragment with that same text under the "email" argument key. The presenter is created
 * in onViewCreated, before either click listener is attached, so it always exists when Continue
 * fires.
 */
package com.health.creen.ui.fragments.landing.forgot_pass

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.health.creen.BaseFragment
import com.health.creen.R
import com.health.creen.utils.AppPreferenceManager
import com.health.creen.utils.extenstions.addFragment

import kotlinx.android.synthetic.main.fragment_forgot_one.view.*

class ForgotOneFragment : BaseFragment(), ForgotView {

    private lateinit var forgotPresenter: ForgotPresenter

    // The presenter calls these two only when the address is blank or malformed, and both mark the
    // email field itself with the error text.
    override fun userNameRequired() {
        view!!.etUserName.error = getString(R.string.required_field_message)
    }

    override fun emailNotValid() {
        view!!.etUserName.error = getString(R.string.email_validation_message)

    }

    // Password checks belong to a later step, so these callbacks do nothing on this screen.
    override fun passwordRequired() {

    }

    override fun passwordNotMatched() {

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_forgot_one, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        forgotPresenter = ForgotPresenter(this)
        if (AppPreferenceManager.getInstance(context).language != "en") {
            view.bckImg.scaleX = 1F
        }

        view.continueBtn.setOnClickListener {
            forgotPresenter.forgotPass(requireView().etUserName.text.toString())
        }
        view.bckImg.setOnClickListener {
            activity!!.onBackPressed()
        }
    }

    override fun onSuccess(result: Any?) {
        super.onSuccess(result)
        val forgotTwoFragment = ForgotTwoFragment()
        val bundle = Bundle()
        // The untrimmed field text is forwarded, the same string the presenter sent to the server.
        bundle.putString("email", requireView().etUserName.text.toString())
        forgotTwoFragment.arguments = bundle
        addFragment(this, forgotTwoFragment)
    }
}
