/*
 * Shows the users that the given user follows, reusing the followers layout and the FollowersView
 * callbacks. onViewCreated makes a ProfilePresenter bound to this fragment, requests the
 * followings for the "userId" argument, and attaches a FollowingsAdapter over itemList. onSuccess
 * takes the presenter's answers: a List is appended and shown, or the followings empty hint
 * appears. A String toggles the follow flag of the row saved in pos, and any other value gives a
 * server error toast. onFollowClicked and onUnfollowClicked save that row index before sending the
 * request.
 */
package com.health.creen.ui.fragments.main.profile.followers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.health.creen.BaseFragment
import com.health.creen.R
import com.health.creen.helpers.EndlessRecyclerViewScrollListener
import com.health.creen.ui.adapters.FollowingsAdapter
import com.health.creen.ui.fragments.main.blogs.BlogsViewModel
import com.health.creen.ui.fragments.main.profile.ProfilePresenter
import com.health.creen.ui.models.Followings
import com.health.creen.utils.extenstions.longToast
import kotlinx.android.synthetic.main.fragment_followers.view.*

class FollowingsFragment : BaseFragment(), FollowersView {
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var adapter: FollowingsAdapter
    private var recyclerViewScrollListener: EndlessRecyclerViewScrollListener? = null
    private lateinit var profilePresenter: ProfilePresenter
    private var blogsViewModel: BlogsViewModel? = null
    // Index of the row whose follow state was last requested, -1 until a click sets it. The String
    // branch of onSuccess depends on it.
    private var pos = -1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Uses the same layout as FollowersFragment, which is why the followrsRv and tvEmptyData
        // ids appear here.
        return inflater.inflate(R.layout.fragment_followers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.profilePresenter = ProfilePresenter(this)

        // A view made again fetches the list again, so the earlier rows go first.
        itemList.clear()
        arguments?.let {
            // A missing key yields 0, and the id is passed as a string, e.g. 7 becomes "7".
            val userId = it.getInt("userId")
            profilePresenter.getFollowings( userId.toString())
        }

        // FollowingsAdapter receives itemList itself and this fragment as its FollowersView for
        // click callbacks.
        adapter = FollowingsAdapter(itemList, this)
        linearLayoutManager = LinearLayoutManager(context)
        requireView().followrsRv.layoutManager = linearLayoutManager
        requireView().followrsRv.setHasFixedSize(true)
        requireView().followrsRv.adapter = adapter
        initListener()
    }

    override fun onResume() {
        super.onResume()
    }

    private fun initListener() {
        recyclerViewScrollListener =
            object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                }
            }
        // Attached after the layout manager is set on the list, which the listener was built with.
        requireView().followrsRv.addOnScrollListener(this.recyclerViewScrollListener!!)
    }

    override fun onSuccess(obj: Any?) {
        // The answer can come after the user left the screen and its view is gone.
        view ?: return
        if (isAdded && obj is List<*>) {
            itemList.addAll(obj as Collection<Followings>)
            // Checked after addAll, so an empty answer shows the hint only if nothing was held
            // before.
            if (itemList.isEmpty()) {
                requireView().followrsRv.visibility = View.GONE
                requireView().tvEmptyData.visibility = View.VISIBLE
                // The shared layout's empty text is replaced with the followings-specific hint.
                requireView().tvEmptyData.text = getString(R.string.no_followings_hint)
            } else {
                adapter.notifyDataSetChanged()
            }
            adapter.notifyDataSetChanged()
        } else if (obj is String) {
            // A String result confirms a follow/unfollow of the item at pos
            val message = getString(R.string.followed_hint)
            longToast(this@FollowingsFragment, message)
            // Flips user_following.is_follow of the row stored in pos. The same message is shown
            // for follow and unfollow.
            itemList[pos].user_following.is_follow =
                !itemList[pos].user_following.is_follow
            // Only the toggled row is redrawn, not the whole list.
            adapter.notifyItemChanged(pos)
        } else {
            val message = getString(R.string.server_error)
            longToast(this@FollowingsFragment, message)
        }
    }

    // Adds another page of Followings to itemList, but only while the fragment is still attached.
    override fun onLoadMore(obj: Any?) {
        super.onLoadMore(obj)
        if (isAdded) {
            super.onLoadMore(obj)
            itemList.addAll(obj as List<Followings>)
        }
    }

    // Although declared after the methods, this initializer runs at construction, before
    // onViewCreated clears the list or the adapter receives it.
    private val itemList = ArrayList<Followings>()

    // Saving pos first lets onSuccess find the row, since the String answer holds no index. A
    // newer click before the answer overwrites it.
    override fun onFollowClicked(id: Int, pos: Int) {
        this.pos = pos
        profilePresenter.followUser(id)
    }

    override fun onUnfollowClicked(id: Int, pos: Int) {
        this.pos = pos
        profilePresenter.unFollowUser( id)
    }
}
