package com.health.creen.ui.fragments.landing.forgot_pass

import com.health.creen.MainRequest

/**
 * The failed input checks of the password reset steps.
 */
interface ForgotView : MainRequest {
    fun userNameRequired()
    fun emailNotValid()
    fun passwordRequired()
    fun passwordNotMatched()
}
