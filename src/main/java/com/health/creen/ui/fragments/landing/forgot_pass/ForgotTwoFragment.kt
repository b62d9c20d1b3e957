/*
 * Runs the second step of password recovery. The user types a verification code into a pin field,
 * and that code is sent to ForgotPresenter together with the email passed in through the fragment
 * arguments. Verification starts when the pin fills and again whenever the continue button is
 * pressed. A success callback opens ForgotThreeFragment and hands it the same email plus the
 * entered code.
 */
package com.health.creen.ui.fragments.landing.forgot_pass

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.health.creen.BaseFragment
import com.health.creen.MainRequest
import com.health.creen.R
import com.health.creen.utils.AppPreferenceManager
import com.health.creen.utils.PinGroup
import com.health.creen.utils.extenstions.addFragment

import kotlinx.android.synthetic.main.fragment_forgot_two.*

class ForgotTwoFragment : BaseFragment() , MainRequest{
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?  = inflater.inflate(R.layout.fragment_forgot_two,container,false)
    // Created in onViewCreated with this fragment as its MainRequest callback, so it cannot be
    // used before the view exists.
    private lateinit var forgotPresenter: ForgotPresenter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        forgotPresenter = ForgotPresenter(this)

        // For any stored language other than "en", the back image's horizontal scale is set to 1f;
        // with "en" the layout's own scale stays.
        if (AppPreferenceManager.getInstance(context).language != "en") {
            view.findViewById<ImageView>(R.id.bckImg).scaleX = 1f
        }

        codeinout.setOnStateChangedListener(object : PinGroup.OnStateChangedListener {
            override fun onStateChanged(pinGroup: PinGroup, isFull: Boolean) {
                if (isFull)
                    // A missing "email" key falls back to "", so verification still runs, with an
                    // empty email.
                    forgotPresenter.verifyCode(arguments?.getString("email", "")!!, codeinout.text.toString())
            }
        })

        continueBtn.setOnClickListener {
            forgotPresenter.verifyCode(arguments?.getString("email", "")!!, codeinout.text.toString())
        }

        bckImg.setOnClickListener {
            activity!!.onBackPressed()
        }
    }

    override fun onSuccess(response: Any?) {
        super.onSuccess(response)
        addFragment(this, ForgotThreeFragment().apply {
            Bundle().apply {
                putString("email", this@ForgotTwoFragment.arguments?.getString("email", ""))
                putString("code", this@ForgotTwoFragment.codeinout.text.toString())
                // Inside the Bundle apply, arguments resolves to the new ForgotThreeFragment. That
                // is why the values above must name this@ForgotTwoFragment to read this fragment's
                // arguments and pin.
                arguments = this
            }
        })
    }
}
