/*
 * Shows a user's blog images in a three-column grid and loads more pages from BlogsViewModel as
 * the user scrolls. The view model answers through the MainRequest callbacks. onSuccess either
 * replaces the whole list or, for a BaseModel reply about a comment, shows a toast and closes the
 * adapter's dialog. onLoadMore appends each further page. itemList is shared with the adapter, so
 * it is changed in place and the adapter is told after every change. The user id comes from the
 * "userId" argument and is 0 when that argument is absent.
 */
package com.health.creen.ui.fragments.main.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.health.creen.BaseFragment
import com.health.creen.MainRequest
import com.health.creen.R
import com.health.creen.helpers.EndlessRecyclerViewScrollListener
import com.health.creen.ui.adapters.BlogsImages
import com.health.creen.ui.fragments.main.blogs.BlogsViewModel
import com.health.creen.ui.fragments.main.blogs.ExploreViewModelFactory
import com.health.creen.ui.models.BaseModel
import com.health.creen.ui.models.BlogsModel
import com.health.creen.utils.extenstions.longToast
import kotlinx.android.synthetic.main.first_pager_fragment.*

class FirstFragment:BaseFragment(),MainRequest{
    private lateinit var adapter:BlogsImages
    private lateinit var blogsViewModel:BlogsViewModel
    // The adapter reads this same list, so its contents are cleared and refilled but the field is
    // never given a new list.
    private val itemList= ArrayList<BlogsModel>()
    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var recyclerViewScrollListener: EndlessRecyclerViewScrollListener


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.first_pager_fragment,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter= BlogsImages(activity!!,itemList,null)
        val factory= ExploreViewModelFactory(activity!!.application,this)
        blogsViewModel=ViewModelProviders.of(this,factory).get(BlogsViewModel::class.java)
        // Android keeps the view model for the fragment it makes again (as after a rotation), so
        // the model reports to this one.
        blogsViewModel.blogsView = this
        gridLayoutManager =GridLayoutManager(context,3)
        blogsRv.layoutManager=gridLayoutManager
        blogsRv.setHasFixedSize(true)
        blogsRv.isNestedScrollingEnabled=false
        blogsRv.adapter=adapter
        initListener()
        // The first load asks for page 0, and the scroll listener asks for later pages with the
        // same user id.
        blogsViewModel.getBlogs(0,arguments?.getInt("userId")?:0)
    }

    override fun onResume() {
        super.onResume()
    }

    private fun initListener(){
        recyclerViewScrollListener= object : EndlessRecyclerViewScrollListener(gridLayoutManager){
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // The listener's page number is passed on plus one, so a page value of 1 requests
                // page 2.
                blogsViewModel.getBlogs(page+1,arguments?.getInt("userId")?:0)
            }

        }
        blogsRv.addOnScrollListener(recyclerViewScrollListener)
    }

    override fun onSuccess(obj: Any?) {
        // Replies can arrive after the fragment is detached, and getString would throw at that
        // point, so they are ignored.
        if(this.isAdded){
            if(obj is BaseModel<*>){
                 // Only a message that mentions "comment" and not "like" counts as a posted
                 // comment. Every other BaseModel reply changes nothing.
                 if(!obj.message.contains("like") && obj.message.contains("comment")){
                     longToast(this,getString(R.string.success_added_comment))
                     adapter.dialog?.dismiss()
                 }
            }else {
                // Any reply that is not a BaseModel is taken to be a full first page, and it
                // replaces what is listed.
                val array=obj as List<BlogsModel>
                itemList.clear()
                itemList.addAll(array)
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onLoadMore(obj: Any?) {
        super.onLoadMore(obj)
        if(this.isAdded){
            super.onLoadMore(obj)
            val array=obj as List<BlogsModel>
            (0 until array.size).forEach { i->
                itemList.add(array[i])
                // Each item is announced at the new last index, so three items appended to nine
                // announce positions 9, 10 and 11.
                adapter.notifyItemInserted(itemList.size-1)
            }
        }
    }

}
