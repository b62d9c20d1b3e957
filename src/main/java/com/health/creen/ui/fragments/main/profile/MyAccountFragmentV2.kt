/*
 * Shows one user's profile: on view creation it builds a ProfilePresenter with itself as the
 * MainRequest callback, requests the profile for the "userId" argument and sets up a two-tab
 * pager. Results come back through onSuccess. A Profile fills the header, counts, image, about
 * text and follow button. A String reply is taken as a finished follow or unfollow, so the button
 * and chat button are flipped along with isFollow. Tapping the follower or following count or
 * title opens FollowersMainFragmentV2 with the same userId.
 */
package com.health.creen.ui.fragments.main.profile

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.devs.readmoreoption.ReadMoreOption
import com.health.creen.BaseFragment
import com.health.creen.MainRequest
import com.health.creen.R
import com.health.creen.ui.activities.chat.ChatActivity
import com.health.creen.ui.adapters.FollowersAdapter
import com.health.creen.ui.adapters.ViewPagerAdapter
import com.health.creen.ui.fragments.main.blogs.BlogsFragment
import com.health.creen.ui.fragments.main.profile.followers.FollowersMainFragmentV2
import com.health.creen.ui.models.Followers
import com.health.creen.ui.models.Profile
import com.health.creen.utils.extenstions.addFragment
import kotlinx.android.synthetic.main.profile_fragment.view.*

class MyAccountFragmentV2() : BaseFragment(), MainRequest {

    private var itemList: ArrayList<Followers> = ArrayList()
    private var linearLayoutManager: LinearLayoutManager? = null
    private var adapter: FollowersAdapter? = null
    private lateinit var profilePresenter: ProfilePresenter
    // Local copy of the follow state: it is set from the loaded Profile, flipped after each String
    // reply, and read by the follow button to choose between follow and unfollow.
    private var isFollow: Boolean = false


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.profile_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be assigned before getProfile below and before any followBtn click, since lateinit
        // access before assignment throws.
        profilePresenter = ProfilePresenter(this)
        // Without arguments no profile request is sent, so the header keeps its layout defaults.
        arguments?.let {
            val userId = it.getInt("userId")
            profilePresenter.getProfile(userId)
        }

        setupViewPager()


        requireView().chatFab.setOnClickListener {
            val bundle = Bundle()
            // Passes the user's phone under "picker_phone"; it is null if "user_phone" was not
            // supplied.
            bundle.putString("picker_phone", arguments?.getString("user_phone"))
            val intent = Intent(requireContext(), ChatActivity::class.java)
            intent.putExtras(bundle)
            requireContext().startActivity(intent)
        }

        requireView().tvFollowersNumbers.setOnClickListener {
            val bundle = Bundle()
            arguments?.let {
                // Missing "userId" falls back to 0, which is then forwarded as-is.
                bundle.putInt("userId", it.getInt("userId", 0))
            }
            val followersFragment = FollowersMainFragmentV2()
            // Follower views send "current_item" 0 and following views send 1, so the same screen
            // opens with a different item.
            bundle.putInt("current_item", 0)
            followersFragment.arguments = bundle
            // Casts the context to AppCompatActivity, which throws if the fragment is hosted
            // elsewhere.
            addFragment(context as AppCompatActivity, followersFragment)
        }

        requireView().tvFollowingNumbers.setOnClickListener {
            val bundle = Bundle()
            arguments?.let {
                bundle.putInt("userId", it.getInt("userId", 0))
            }
            bundle.putInt("current_item", 1)
            val followersFragment = FollowersMainFragmentV2()
            followersFragment.arguments = bundle
            addFragment(context as AppCompatActivity, followersFragment)
        }

        // The followers title repeats the followers count's action.
        requireView().tvFollowersTitle.setOnClickListener {
            val bundle = Bundle()
            arguments?.let {
                bundle.putInt("userId", it.getInt("userId", 0))
            }
            val followersFragment = FollowersMainFragmentV2()
            bundle.putInt("current_item", 0)
            followersFragment.arguments = bundle
            addFragment(context as AppCompatActivity, followersFragment)
        }

        // The following title repeats the following count's action.
        requireView().tvFollowingTitle.setOnClickListener {
            val bundle = Bundle()
            arguments?.let {
                bundle.putInt("userId", it.getInt("userId", 0))
            }
            val followersFragment = FollowersMainFragmentV2()
            bundle.putInt("current_item", 1)
            followersFragment.arguments = bundle
            addFragment(context as AppCompatActivity, followersFragment)
        }
    }

    private fun setupViewPager() {
        val bundle = Bundle()
        // One bundle is shared by both pages, so each gets the same userId, or 0 when absent.
        bundle.putInt("userId", arguments?.getInt("userId") ?: 0)

        val follow = FirstFragment()
        val blog = BlogsFragment()
        follow.arguments = bundle
        blog.arguments = bundle
        // childFragmentManager is used because the pages are nested inside this fragment.
        val adapter = ViewPagerAdapter(childFragmentManager)

        /* ICONS */
        val icons = listOf(
            R.drawable.ic_iconfinder_grid_small_126570,
            R.drawable.ic_posts_icon
        )
        // Titles are empty so tabs show only icons; page order must match the icons list order.
        adapter.apply {
            addFragment(follow, "")
            addFragment(blog, "")
        }

        requireView().viewPager.adapter = adapter
        requireView().tabLayout.setupWithViewPager(requireView().viewPager)

        // Icons are looked up by tab index, so the tab count must not exceed the two icons.
        requireView().tabLayout.tabCount.let {
            for (i in 0 until it) {
                requireView().tabLayout.getTabAt(i)?.setIcon(icons[i])
            }
        }
        // ViewPager treats a limit below 1 as 1, so neighbouring pages are still kept alive.
        requireView().viewPager.offscreenPageLimit = 0
        requireView().ay5ra.setFillViewport(true)
    }

    @SuppressLint("RestrictedApi")
    override fun onSuccess(data: Any?) {
        super.onSuccess(data)
        // The reply type decides the branch: Profile for the load, String for a follow or unfollow
        // result.
        when (data) {
            is Profile -> {
                requireView().tvUserName.text = data.name
                requireView().tvFollowingNumbers.text = data.following_count.toString()
                requireView().tvFollowersNumbers.text = data.followers_count.toString()
                requireView().tvPostNumbers.text = data.blogs_count.toString()
                Glide.with(requireContext()).load(data.profile).into(requireView().userImg)
                // When followed, the button reads unfollow and chat is shown; otherwise only
                // visibility is set, so the button keeps its layout text.
                if (data.is_follow) {
                    requireView().followBtn.text = getString(R.string.unfollow_hint)
                    requireView().chatFab.visibility = View.VISIBLE
                } else {
                    requireView().followBtn.visibility = View.VISIBLE
                    requireView().chatFab.visibility = View.GONE
                }

                isFollow = data.is_follow

                // The listener reads isFollow at click time, so later flips at the end of this
                // method take effect without re-registering.
                requireView().followBtn.setOnClickListener {
                    if (isFollow) profilePresenter.unFollowUser(arguments?.getInt("userId") ?: 0)
                    else profilePresenter.followUser(arguments?.getInt("userId") ?: 0)
                }


                // Adds more and less labels to the about text so that long text can be collapsed
                // and expanded.
                val readMoreOption: ReadMoreOption = ReadMoreOption.Builder(requireContext())
                    .textLength(3, 1)
                    .moreLabel(getString(R.string.more_hint))
                    .lessLabel(getString(R.string.less_hint))
                    .moreLabelColor(Color.RED)
                    .lessLabelColor(Color.BLUE)
                    .labelUnderLine(true)
                    .expandAnimation(true)
                    .build()
                readMoreOption.addReadMoreTo(requireView().aboutTv, data.about)

            }
            is List<*> -> {

            }

            is String -> {
                // Success follow
                when {
                    // isFollow still holds the state from before the request, so true means an
                    // unfollow just succeeded and chat is hidden.
                    isFollow -> {
                        requireView().followBtn.text = getString(R.string.follow_hint)
                        requireView().chatFab.visibility = View.GONE
                    }

                    !isFollow -> {
                        requireView().followBtn.text = getString(R.string.unfollow_hint)
                        requireView().chatFab.visibility = View.VISIBLE

                    }
                }

                // Flipped only after the UI update, because both branches above depend on the old
                // value.
                isFollow = !isFollow

            }
        }
    }
}
