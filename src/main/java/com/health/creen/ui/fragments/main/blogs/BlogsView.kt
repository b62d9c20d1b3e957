/*
 * Extends MainRequest with prompts for missing blog fields and access to the blog adapter.
 */
package com.health.creen.ui.fragments.main.blogs

import com.health.creen.MainRequest
import com.health.creen.ui.adapters.Subjects

interface BlogsView : MainRequest {
    fun titleRequired()
    fun contentRequired()
    fun categoryRequired()
    fun imagesRequired()
    fun getBlogAdapter(): Subjects?
}
