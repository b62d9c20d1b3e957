/*
 * ViewModelProvider calls create with the class it wants, and this factory answers with a
 * BlogsViewModel built from the stored application and view.
 */
package com.health.creen.ui.fragments.main.blogs

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.health.creen.MainRequest

/**
 * Makes the BlogsViewModel that reports to blogsView.
 */
class ExploreViewModelFactory(
    private val application: Application,
    private val blogsView: MainRequest
) : ViewModelProvider.Factory {

    /**
     * The cast is unchecked, so the factory must only be asked for BlogsViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return BlogsViewModel(application, blogsView) as T
    }
}
