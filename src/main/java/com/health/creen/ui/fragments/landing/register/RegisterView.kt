package com.health.creen.ui.fragments.landing.register

import com.health.creen.MainRequest

/**
 * Each callback reports the first failed check of the register or edit-account form.
 */
interface RegisterView : MainRequest {
    fun nameRequired()
    fun mobileRequired()
    fun emailRequired()
    fun passwordRequired()
    fun emailNotValid()
    fun passwordNotMatched()
    fun confirmPasswordRequired()
}
