/*
 * Builds a screen for writing a new blog post: a title, details, one category picked from a
 * dropdown, and cover images shown in a horizontal list. Images returned from the picker are
 * appended to one shared list that both the cover adapter and the submit step read. The chosen
 * category id is held in a field until submit. Tapping the share text passes the texts, images and
 * category id to BlogsPresenter.createBlog, and the BlogsView callbacks below report either a
 * missing field or success. onViewCreated must create the presenter, adapter and layout manager
 * before initListener uses them.
 */
package com.health.creen.ui.fragments.main.blogs

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.esafirm.imagepicker.features.ImagePicker
import com.health.creen.BaseFragment
import com.health.creen.R
import com.health.creen.helpers.EndlessRecyclerViewScrollListener
import com.health.creen.ui.adapters.Subjects
import com.health.creen.ui.adapters.TopicCovers
import com.health.creen.ui.fragments.main.MainView
import com.health.creen.ui.models.BlogsModel
import com.health.creen.utils.AppPreferenceManager
import com.health.creen.utils.extenstions.longToast
import com.health.creen.utils.helpers.RecyclerItemClickListener
import kotlinx.android.synthetic.main.fragment_add_blog.view.*
import java.util.Locale

class CreateBlogFragment : BaseFragment, BlogsView {

    private lateinit var presenter: BlogsPresenter
    private lateinit var adapter: TopicCovers
    private lateinit var linearLayoutManager: LinearLayoutManager
    private var recyclerViewScrollListener: EndlessRecyclerViewScrollListener? = null
    private lateinit var catgsArrayAdapter: ArrayAdapter<String>
    private lateinit var appPreferenceManager: AppPreferenceManager

    /**
     * The same list instance is handed to the TopicCovers adapter and to createBlog, so images
     * added in onActivityResult show in the list and are also sent on submit.
     */
    private var itemList = ArrayList<BlogsModel.Images>()
    val mainView: MainView?
    private var catgId: Int = -1

    // With no argument (as Android makes it again) nobody is told of the new blog.
    @JvmOverloads constructor(mainView: MainView? = null) {
        this.mainView = mainView
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_blog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        presenter = BlogsPresenter(this)
        adapter = TopicCovers(activity!!, itemList)
        linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        requireView().coversRv.layoutManager = linearLayoutManager
        requireView().coversRv.setHasFixedSize(true)
        requireView().coversRv.adapter = adapter

        appPreferenceManager = AppPreferenceManager(context)
        // Labels keep the order of the saved category list: English names when the device language
        // is "en", Arabic names otherwise.
        val list = appPreferenceManager.getCat().map {
            if (Locale.getDefault().language == "en")
                it.nameEn
            else
                it.nameAr
        }.toList()
        catgsArrayAdapter = ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, list)
        requireView().etCatgs.setAdapter(catgsArrayAdapter)


        initListener()
    }


    private fun setupToolbar() {
        requireView().toolbarTv.text = getString(R.string.new_blog)
        requireView().shareTv.visibility = View.VISIBLE
        // The app's stored language decides this, while the dropdown labels follow the device
        // locale. For any stored language other than "en", the back arrow's scaleX is set to 1.
        if (AppPreferenceManager.getInstance(context).language != "en") {
            requireView().bckImg.scaleX = 1f
        }
    }

    private fun initListener() {
        requireView().etCatgs.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, v: View, position: Int, id: Long) {
                val imm: InputMethodManager =
                    context!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
                // The position is in the list as typed text filtered it, so the picked name is
                // looked up among all the categories.
                val name = parent!!.getItemAtPosition(position)
                // Either language's name is matched, so the lookup works whichever labels are
                // shown. If two categories share a name, the earlier one in the list wins.
                catgId = appPreferenceManager.getCat().first { it.nameEn == name || it.nameAr == name }.id
            }
        }
        requireView().etCatgs.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // Clear any previous filter so the full category list is shown
                if (requireView().etCatgs.text.length > 0)
                    catgsArrayAdapter.filter.filter(null)
                requireView().etCatgs.showDropDown()
                requireView().etCatgs.requestFocus()
                // Returning false lets the text field still handle the touch itself after the
                // dropdown opens.
                return false
            }
        })
        requireView().shareTv.setOnClickListener {
            // The values are read when the user taps, so the presenter gets the current list of
            // images and the current catgId.
            this.presenter.createBlog(
                itemList,
                requireView().etBlogTitle.text.toString(),
                requireView().etBlogDetails.text.toString(),
                catgId
            )
        }
        recyclerViewScrollListener = object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            }
        }
        requireView().coversRv.addOnItemTouchListener(
            RecyclerItemClickListener(
                context,
                requireView().coversRv,
                object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onLongClick(view: View, position: Int) {
                    }

                    override fun onItemClick(view: View, position: Int) {
                        // Positions past the picked images open the picker
                        if (position >= itemList.size) {
                            ImagePicker.create(activity)
                                .multi() // multi image mode
                                .showCamera(true) // show camera or not
                                .start() // start image picker activity

                        }
                    }
                })
        )
        requireView().coversRv.addOnScrollListener(recyclerViewScrollListener!!)
    }


    override fun onSuccess(obj: Any?) {
        // Reached only through the presenter's callback, after createBlog has succeeded.
        longToast(getString(R.string.success_added))
        mainView?.onBlogCreated()
        // The new-blog screen is closed after the caller has been told.
        activity?.onBackPressed()
    }

    override fun getBlogAdapter(): Subjects? {
        return null
    }

    override fun onLoadMore(obj: Any?) {
        super.onLoadMore(obj)
    }

    override fun titleRequired() {
        // The error is shown on the field itself, while missing images or a missing category are
        // reported with a toast.
        requireView().etBlogTitle.error = getString(R.string.required_field_message)
    }

    override fun contentRequired() {
        requireView().etBlogDetails.error = getString(R.string.required_field_message)
    }

    override fun imagesRequired() {
        longToast(getString(R.string.images_reuqired))
    }

    override fun categoryRequired() {
        longToast(getString(R.string.category_reuqired))
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that do not belong to the picker go straight to super. A picker result appends
        // one Images entry per returned path. Repeated picks add to the list and never replace it,
        // so the same image picked twice appears twice.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            val images = ImagePicker.getImages(data)
            for (image in images) {
                val imagesItem = BlogsModel().Images()
                imagesItem.url = image.path
                itemList.add(imagesItem)
            }
            // The whole list is refreshed because several items may have been appended at once.
            adapter.notifyDataSetChanged()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


}
