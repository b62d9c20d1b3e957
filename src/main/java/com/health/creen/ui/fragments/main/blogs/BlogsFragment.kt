/*
 * Shows blog posts in a RecyclerView with pull-to-refresh and endless scrolling, and takes the
 * view model's replies through the BlogsView callbacks. onViewCreated must set the view model,
 * adapter and layout manager before initListener and onRefresh, because both use them. Loads go
 * through loadData: categoryId picks one category's blogs, otherwise the feed is fetched from page
 * 0. Full lists replace itemList in onSuccess, further pages are appended in onLoadMore, and
 * BaseModel replies only show toasts and close the adapter's dialog.
 */
package com.health.creen.ui.fragments.main.blogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.health.creen.BaseFragment
import com.health.creen.R
import com.health.creen.helpers.EndlessRecyclerViewScrollListener
import com.health.creen.ui.activities.main.MainActivity
import com.health.creen.ui.adapters.Subjects
import com.health.creen.ui.models.BaseModel
import com.health.creen.ui.models.BlogsModel
import com.health.creen.utils.extenstions.longToast

class BlogsFragment : BaseFragment(), BlogsView, SwipeRefreshLayout.OnRefreshListener {


    private lateinit var blogsViewModel: BlogsViewModel
    private lateinit var adapter: Subjects
    /**
     * Handed to the adapter in onViewCreated and afterwards only changed in place, each change
     * followed by notifyDataSetChanged.
     */
    private var itemList = ArrayList<BlogsModel>()
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Set once in initListener, after linearLayoutManager exists, since the listener is built on
     * it.
     */
    private var recyclerViewScrollListener: EndlessRecyclerViewScrollListener? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_follows_up, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as MainActivity).findViewById<FloatingActionButton>(R.id.fab).visibility = View.GONE
        // activity!! throws if the fragment is detached, so this must only run while attached.
        blogsViewModel = ViewModelProviders.of(this@BlogsFragment, ExploreViewModelFactory(activity!!.application, this@BlogsFragment)).get(BlogsViewModel::class.java)
        // Android keeps the view model for the fragment it makes again (as after a rotation), so
        // the model reports to this one.
        blogsViewModel.blogsView = this


        adapter = Subjects(activity!!, itemList, blogsViewModel, false, this)
        linearLayoutManager = LinearLayoutManager(context)

        // The list is laid out with the same linearLayoutManager that the scroll listener later
        // watches.
        requireView().findViewById<RecyclerView>(R.id.subjectsRv).apply {
            layoutManager = linearLayoutManager
            this.setHasFixedSize(true)
            isNestedScrollingEnabled = false
            adapter = this@BlogsFragment.adapter
        }


        initListener()
        // The first load takes the same path as a swipe refresh.
        onRefresh()
    }

    fun loadData() {
        // Bundle.getInt gives 0 for a missing key, so no categoryId means the feed: with
        // categoryId 5 this calls getBlogByCategory(5), and with no arguments it calls getBlogs(0,
        // 0).
        if (arguments != null && arguments?.getInt("categoryId") != 0) {
            blogsViewModel.getBlogByCategory(arguments!!.getInt("categoryId"))

        } else {
            blogsViewModel.getBlogs(0, arguments?.getInt("userId") ?: 0)
        }
    }

    override fun onResume() {
        super.onResume()

    }

    private fun initListener() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener(this)

        recyclerViewScrollListener =
            object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                    // The feed pages on as loadData chose it (all blogs, or the userId's); a
                    // category's list comes whole.
                    if (arguments != null && arguments?.getInt("categoryId") != 0)
                        return
                    // The listener's page plus one is asked for, since loadData already fetched
                    // page 0.
                    blogsViewModel.getBlogs(page + 1, arguments?.getInt("userId") ?: 0)
                }

            }

        requireView().findViewById<RecyclerView>(R.id.subjectsRv)
            .addOnScrollListener(recyclerViewScrollListener!!)

    }

    override fun onSuccess(obj: Any?) {
        if (isAdded) {
            if (obj is BaseModel<*>) {
                // Replies whose message contains "like" fall through with no toast, as does any
                // other message without "comment" or "deleted".
                if (!obj.message.contains("like")) {
                    if (obj.message.contains("comment")) {
                        longToast(getString(R.string.success_added_comment))
                        adapter.dialog?.dismiss()
                        return
                    }
                    if (obj.message.contains("deleted")) {
                        longToast(getString(R.string.success_deleted))
                        adapter.dialog?.dismiss()

                        return
                    }
                }
            } else {

                // Anything that isn't a BaseModel is taken as a full list, so the spinner stops
                // and the items are replaced rather than appended.
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing =
                    false


                itemList.clear()
                itemList.addAll(obj as List<BlogsModel>)
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onLoadMore(obj: Any?) {
        super.onLoadMore(obj)
        // The page can come after the view is gone.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)?.isRefreshing = false
        if (isAdded) {
            super.onLoadMore(obj)
            // Each page is appended after the items already shown, and the spinner is stopped even
            // when the fragment is no longer added.
            itemList.addAll(obj as List<BlogsModel>)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Called by the SwipeRefreshLayout and once from onViewCreated.
     */
    override fun onRefresh() {
        loadData()
    }

    /**
     * These BlogsView callbacks do nothing on this screen.
     */
    override fun categoryRequired() {
    }

    override fun contentRequired() {
    }

    override fun imagesRequired() {
    }

    override fun titleRequired() {
    }

    /**
     * adapter is lateinit, so calling this before onViewCreated throws.
     */
    override fun getBlogAdapter(): Subjects? {
        return adapter
    }
}
