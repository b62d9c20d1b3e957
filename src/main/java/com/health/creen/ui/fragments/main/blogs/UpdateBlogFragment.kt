/*
 * Lets the user edit an existing blog: the form is filled from a blog passed as JSON in the "blog"
 * argument, and the title, content, category and cover images can then be changed and sent again.
 * onViewCreated builds the presenter, cover adapter and layout manager before initListener, which
 * relies on linearLayoutManager and catgsArrayAdapter being set. A tap on shareTv runs
 * validateData, which hands itemList, the field texts, catgId and the blog's id to the presenter's
 * Task. onSuccess passes the returned model to the optional bView's adapter and leaves the screen.
 * Images picked in onActivityResult are added to the same itemList the adapter was given.
 */
package com.health.creen.ui.fragments.main.blogs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.esafirm.imagepicker.features.ImagePicker
import com.google.gson.Gson
import com.health.creen.BaseFragment
import com.health.creen.R
import com.health.creen.helpers.EndlessRecyclerViewScrollListener
import com.health.creen.ui.adapters.Subjects
import com.health.creen.ui.adapters.TopicCovers
import com.health.creen.ui.models.BlogsModel
import com.health.creen.utils.AppPreferenceManager
import com.health.creen.utils.extenstions.longToast
import com.health.creen.utils.helpers.RecyclerItemClickListener
import kotlinx.android.synthetic.main.fragment_add_blog.view.*
import java.util.Locale

/**
 * bView is the screen whose blog list is refreshed after a successful update; when it is null,
 * onSuccess skips that refresh.
 */
class UpdateBlogFragment(private val bView:BlogsView? = null) : BaseFragment() , BlogsView{
    private lateinit var adapter: TopicCovers
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var presenter: BlogsPresenter
    private var recyclerViewScrollListener: EndlessRecyclerViewScrollListener? = null
    private lateinit var appPreferenceManager: AppPreferenceManager
    private lateinit var catgsArrayAdapter: ArrayAdapter<String>
    /**
     * -1 means no category is chosen, and validateData rejects it; onViewCreated sets it to the
     * blog's own category_id.
     */
    private var catgId = -1
    /**
     * Passed to the cover adapter, so each change here is followed by notifyDataSetChanged.
     */
    private var itemList = ArrayList<BlogsModel.Images>()
    private lateinit var blogModel:BlogsModel
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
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
        // Labels follow the device locale: "en" gives nameEn, and any other language, for example
        // "fr", gives nameAr.
        val catgs = appPreferenceManager.cat.map { item ->
            if (Locale.getDefault().language == "en") {
                item.nameEn
            }else{
                item.nameAr
            }
        }.toList()
        catgsArrayAdapter = ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, catgs)
        requireView().etCatgs.setAdapter(catgsArrayAdapter)
        initListener()
        // The parsed blog supplies the title, content, images and category_id, and its id is sent
        // with the update.
        blogModel = Gson().fromJson(arguments?.getString("blog"),BlogsModel::class.java)
        requireView().etBlogTitle.setText(blogModel.title)
        requireView().etBlogDetails.setText(blogModel.content)
        itemList.addAll(blogModel.images)
        adapter.notifyDataSetChanged()
        val cat = appPreferenceManager.cat.firstOrNull { it.id == blogModel.category_id }
        if (appPreferenceManager.language == "en")
            requireView().etCatgs.setText(cat?.nameEn)
        else
            requireView().etCatgs.setText(cat?.nameAr)

        catgId = blogModel.category_id
    }
    private fun setupToolbar() {
        requireView().toolbarTv.text = getString(R.string.new_blog)
        requireView().shareTv.visibility = View.VISIBLE
        if(AppPreferenceManager.getInstance(context).language != "en")
            requireView().bckImg.scaleX = 1f
    }
    private fun initListener() {
        requireView().etCatgs.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, _ ->
                val imm: InputMethodManager =
                    context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                // The position is in the list as typed text filtered it, so the picked name is
                // looked up among all the categories.
                val name = parent.getItemAtPosition(position)
                // first() throws if no stored category has the picked name in either language.
                catgId = appPreferenceManager.cat.first { it.nameEn == name || it.nameAr == name }.id
            }
        // Clearing the filter while text is present lets the dropdown list every category, not
        // just those matching the text.
        requireView().etCatgs.setOnTouchListener { _, _ ->
            if (requireView().etCatgs.text.isNotEmpty())
                catgsArrayAdapter.filter.filter(null)
            requireView().etCatgs.showDropDown()
            requireView().etCatgs.requestFocus()
            // Returning false leaves the touch unconsumed, so the field's normal touch handling
            // still runs.
            false
        }
        requireView().shareTv.setOnClickListener {
            validateData(itemList, requireView().etBlogTitle.text.toString(), requireView().etBlogDetails.text.toString(),catgId,blogModel.id)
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
                    override fun onItemClick(view: View, position: Int) {
                        // Only taps at or past the end of the list open the picker: with 3 images,
                        // a tap at position 3 opens it and taps at 0 to 2 do nothing.
                        if(position >= itemList.size) {
                            ImagePicker.create(activity)
                                .multi()
                                .showCamera(true)
                                .start()
                        }
                    }

                    override fun onLongClick(view: View, position: Int) {}
                })
        )
        requireView().coversRv.addOnScrollListener(recyclerViewScrollListener!!)
    }
    /**
     * The first failing check shows its message and stops, so a blog with an empty title and no
     * images shows only the title error.
     */
    private fun validateData(images: ArrayList<BlogsModel.Images>?, title: String?, content: String?,catgId:Int,blog_id:Int) {

        if (title.isNullOrEmpty()) {
            titleRequired()
            return
        }
        if (content.isNullOrEmpty()) {
            contentRequired()
            return
        }
        if (images.isNullOrEmpty()) {
            imagesRequired()
            return
        }
        if(catgId == -1){
            categoryRequired()
            return
        }

        // The presenter's Task runs the update, and its result comes back through onSuccess.
        presenter.Task(itemList, requireView().etBlogTitle.text.toString(), requireView().etBlogDetails.text.toString(),catgId,blogModel.id).execute()
    }
    override fun onLoadMore(obj: Any?) {
        super.onLoadMore(obj)
    }
    override fun onSuccess(obj: Any?) {
        this.longToast(getString(R.string.success_added))
        // obj is cast to BlogsModel, so the cast throws if the presenter delivers any other type.
        bView?.getBlogAdapter()?.updateItem(obj as BlogsModel)
        activity?.onBackPressed()
    }
    override fun titleRequired() {
        requireView().etBlogTitle.error = getString(R.string.required_field_message)
    }
    override fun contentRequired() {
        requireView().etBlogDetails.error = getString(R.string.required_field_message)
    }
    override fun imagesRequired() {
        this.longToast(getString(R.string.images_reuqired))
    }
    /**
     * This screen has no blog list of its own, so it gives no adapter.
     */
    override fun getBlogAdapter(): Subjects? {
        return null
    }

    override fun categoryRequired() {
        this.longToast(getString(R.string.category_reuqired))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results not produced by the picker are skipped; each picked file becomes the file: url
        // of a new image entry, as Task opens every image by its url.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            for (image in ImagePicker.getImages(data)) {
                // Images is built through a BlogsModel instance, as the call BlogsModel().Images()
                // requires.
                val imagesItem = BlogsModel().Images()
                imagesItem.url = "file://" + image.path
                itemList.add(imagesItem)
            }
            adapter.notifyDataSetChanged()
        }
        // super still receives every result, whether or not the picker handled it.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
