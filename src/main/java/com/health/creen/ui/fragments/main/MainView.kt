package com.health.creen.ui.fragments.main

import com.health.creen.MainRequest

interface MainView : MainRequest {

    /**
     * A new blog was created, so the feed is refreshed.
     */
    fun onBlogCreated()
}
