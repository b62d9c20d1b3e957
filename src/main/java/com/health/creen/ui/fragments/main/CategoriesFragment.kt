/*
 * Shows a tabbed pager with two tabs, each backed by its own BlogsFragment and titled from string
 * resources. The layout is inflated in onCreateView, and once the view exists the pager gets its
 * adapter and the tab strip is bound to that pager.
 */
package com.health.creen.ui.fragments.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.booking.rtlviewpager.RtlViewPager
import com.google.android.material.tabs.TabLayout
import com.health.creen.R
import com.health.creen.ui.adapters.ViewPagerAdapter
import com.health.creen.ui.fragments.main.blogs.BlogsFragment

class CategoriesFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_categories, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViewPager()
    }

    private fun setupViewPager() {
        // The child fragment manager is used because the pages are nested inside this fragment, so
        // their lifecycle follows this fragment rather than the activity.
        val adapterViewPager = ViewPagerAdapter(childFragmentManager)
        adapterViewPager.addFragment(
            BlogsFragment(), getString(R.string.follows_title)

        )
        adapterViewPager.addFragment(BlogsFragment(), getString(R.string.fav_title))

        requireView().findViewById<RtlViewPager>(R.id.viewpager).adapter = adapterViewPager
        // The tab strip builds one tab per adapter page, titled by the adapter, and keeps the
        // selected tab and the current page in step in both directions.
        requireView().findViewById<TabLayout>(R.id.tabs).setupWithViewPager(
            requireView().findViewById<RtlViewPager>(R.id.viewpager)
        )
    }


}
