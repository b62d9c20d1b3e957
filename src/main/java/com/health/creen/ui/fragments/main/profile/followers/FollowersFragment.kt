/*
 * Shows the followers of the user whose id arrives as the "userId" Int argument, in a
 * RecyclerView. onViewCreated creates a ProfilePresenter with this fragment as its callback, asks
 * it for the followers, and binds a FollowersAdapter to the shared itemList. Answers come back
 * through onSuccess. A List is appended and either refreshes the rows or shows the empty text. A
 * String flips the follow state of the row whose index was stored in pos. Anything else shows a
 * server error toast. The follow and unfollow callbacks store that row index before calling the
 * presenter.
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
import com.health.creen.ui.adapters.FollowersAdapter
import com.health.creen.ui.fragments.main.blogs.BlogsViewModel
import com.health.creen.ui.fragments.main.profile.ProfilePresenter
import com.health.creen.ui.models.Followers
import com.health.creen.utils.extenstions.longToast
import kotlinx.android.synthetic.main.fragment_followers.view.*

class FollowersFragment : BaseFragment(), FollowersView {
    private lateinit var linearLayoutManager: LinearLayoutManager
    private var recyclerViewScrollListener: EndlessRecyclerViewScrollListener? = null
    private lateinit var adapter: FollowersAdapter
    private lateinit var profilePresenter: ProfilePresenter

    // FollowersAdapter is given this list, and every List result from the presenter is appended to
    // it. It is emptied when the view is made again.
    private val itemList = ArrayList<Followers>()

    private var blogsViewModel: BlogsViewModel? = null
    // Row index of the last follow or unfollow request, starting at -1. onSuccess reads it when a
    // String answer arrives, so a click must set it first.
    private var pos = -1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_followers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.profilePresenter = ProfilePresenter(this)
        // A view made again fetches the list again, so the earlier rows go first.
        itemList.clear()
        arguments?.let {
            // Bundle.getInt gives 0 when the key is absent, and the id is sent to the presenter as
            // text, e.g. 42 becomes "42".
            val userId = it.getInt("userId")
            profilePresenter.getFollowers(userId.toString())
        }

        // The adapter holds this same list object, so rows later appended to itemList show up once
        // the adapter is notified.
        adapter = FollowersAdapter(itemList, this)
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
        // The listener is built on the same layout manager as the list, so it measures scrolling
        // against those rows.
        requireView().followrsRv.addOnScrollListener(this.recyclerViewScrollListener!!)
    }

    override fun onSuccess(obj: Any?) {
        // The answer can come after the user left the screen and its view is gone.
        view ?: return
        if (isAdded && obj is List<*>) {
            itemList.addAll(obj as Collection<Followers>)
            // The check runs after appending, so the empty text appears only when no rows were
            // held before. For example, 0 held rows and an empty answer hide the list and show
            // tvEmptyData.
            if (itemList.isEmpty()) {
                requireView().followrsRv.visibility = View.GONE
                requireView().tvEmptyData.visibility = View.VISIBLE
            } else {
                adapter.notifyDataSetChanged()
            }
        } else if (obj is String) {
            // A String result confirms a follow/unfollow of the item at pos
            val message = getString(R.string.followed_hint)
            longToast(this@FollowersFragment, message)
            // Toggles is_follow on the stored row, and notifyItemChanged redraws only that row.
            itemList[pos].user_followers.is_follow =
                !itemList[pos].user_followers.is_follow
            adapter.notifyItemChanged(pos)
        } else {
            val message = getString(R.string.server_error)
            longToast(this@FollowersFragment, message)
        }
    }

    // Appends a further page while the fragment is attached; the cast expects a List of Followers.
    override fun onLoadMore(obj: Any?) {
        super.onLoadMore(obj)
        if (isAdded) {
            super.onLoadMore(obj)
            itemList.addAll(obj as List<Followers>)
        }
    }

    // The position is recorded before the request because the String answer carries no row index.
    // A second click before the first answer replaces it.
    override fun onFollowClicked(id: Int, pos: Int) {
        this.pos = pos
        profilePresenter.followUser(id)
    }

    override fun onUnfollowClicked(id: Int, pos: Int) {
        this.pos = pos
        profilePresenter.unFollowUser(id)
    }
}
