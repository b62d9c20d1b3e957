/*
 * Hosts a user's followers and followings as two tabs in a ViewPager joined to a TabLayout.
 * setupViewPager reads "userId" from the arguments, gives each child fragment its own Bundle
 * holding that id, and adds them in order, so tab 0 is followers and tab 1 is followings. A
 * "current_item" argument picks the tab shown first.
 */
package com.health.creen.ui.fragments.main.profile.followers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.health.creen.BaseFragment
import com.health.creen.MainRequest
import com.health.creen.R
import com.health.creen.ui.adapters.ViewPagerAdapter
import com.health.creen.ui.fragments.main.profile.ProfilePresenter
import kotlinx.android.synthetic.main.fragment_followers_main.view.*

class FollowersMainFragmentV2 : BaseFragment(), MainRequest {

    private var profilePresenter: ProfilePresenter? = null
    private var userId: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_followers_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViewPager()
    }

    private fun setupViewPager() {
        // childFragmentManager is used because the pages are fragments nested inside this one.
        val adapter = ViewPagerAdapter(childFragmentManager)

        arguments?.let {
            // Without arguments or the key, userId stays 0 and the children are asked for user 0.
            userId = it.getInt("userId", 0)
        }

        val followersFragment = FollowersFragment()
        val followingFragment = FollowingsFragment()

        // Each child gets a separate Bundle, so the two pages do not share one arguments object.
        val bundle = Bundle()
        bundle.putInt("userId", userId)
        followersFragment.arguments = bundle
        val bundle2 = Bundle()
        bundle2.putInt("userId", userId)
        followingFragment.arguments = bundle2

        adapter.addFragment(followersFragment, getString(R.string.followers_hint))
        adapter.addFragment(followingFragment, getString(R.string.following_hint))

        requireView().viewPager.adapter = adapter

        // Runs after the adapter is set, so the tabs are built from the adapter's pages.
        requireView().tabLayout.setupWithViewPager(requireView().viewPager)

        arguments?.let {
            // Defaults to 0 (followers); for example, a value of 1 opens on followings.
            requireView().viewPager.currentItem = it.getInt("current_item", 0)
        }
        // Keeps one page on each side alive, which with two pages keeps both fragments created
        // while swiping.
        requireView().viewPager.offscreenPageLimit = 1
    }
}
