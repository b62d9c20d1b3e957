package com.health.creen.ui.fragments.landing.login

import com.health.creen.MainRequest

/**
 * The *Required callbacks report an empty login field.
 */
interface LoginView : MainRequest {
    fun userNameRequired()
    fun userPasswordRequired()
}
