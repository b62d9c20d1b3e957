/*
 * Shows one blog post in full (image pager, author, counts, category, like state and comments) and
 * lets the user like, comment, chat with the author, share, edit or delete it. onViewCreated reads
 * the post id from the arguments and asks BlogsPresenter for the post, while BlogsViewModel sends
 * the like, comment and delete requests. Answers from both come back through onSuccess, which
 * tells them apart by type and either redraws the whole post or updates one part of it. The `blog`
 * field and the comment list are filled by the first BlogsModel answer, so the post must load
 * before any like answer arrives, since the like branch reads `blog`.
 */
package com.health.creen.ui.fragments.main.blogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.booking.rtlviewpager.RtlViewPager
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.health.creen.BaseFragment
import com.health.creen.R
import com.health.creen.UserInfoSingleton
import com.health.creen.helpers.EndlessRecyclerViewScrollListener
import com.health.creen.ui.activities.chat.ChatActivity
import com.health.creen.ui.activities.main.MainActivity
import com.health.creen.ui.adapters.Comments
import com.health.creen.ui.adapters.ImagePagerAdapter
import com.health.creen.ui.adapters.Subjects
import com.health.creen.ui.models.BaseModel
import com.health.creen.ui.models.BlogsModel
import com.health.creen.ui.models.CommentsModel
import com.health.creen.ui.models.UserModel
import com.health.creen.utils.AppPreferenceManager
import com.health.creen.utils.extenstions.addFragment
import com.health.creen.utils.extenstions.longToast
import com.health.creen.utils.helpers.RecyclerItemClickListener
import cn.pedant.SweetAlert.SweetAlertDialog
import de.hdodenhof.circleimageview.CircleImageView
import me.relex.circleindicator.CircleIndicator

/**
 * bView is an optional parent view: after a like its adapter gets the changed post, and it is
 * handed on to UpdateBlogFragment; with the default null, like changes stay on this screen.
 */
class BlogDetailsFragment(private val bView: BlogsView? = null) : BaseFragment(), BlogsView {
    /**
     * Set to the same instance as the last loaded BlogsModel, so the like branch's changes to
     * isLiked and likes_count are also seen by the click listeners that captured obj.
     */
    private lateinit var blog: BlogsModel

    private lateinit var pagerAdapter: ImagePagerAdapter
    private lateinit var user: UserModel
    /**
     * Backing list handed once to the Comments adapter; it is refilled in place so the adapter
     * keeps seeing the same reference.
     */
    private val itemList = ArrayList<CommentsModel>()
    private lateinit var adapter: Comments
    private lateinit var linearLayoutManager: LinearLayoutManager
    private var recyclerViewScrollListener: EndlessRecyclerViewScrollListener? = null

    /**
     * Stays 0 when there are no arguments; kept so the post can be fetched again after a comment
     * is added.
     */
    private var blogId = 0
    private lateinit var presenter: BlogsPresenter
    private lateinit var blogsViewModel: BlogsViewModel
    /**
     * Holds the comment dialog built by showDialog; onSuccess dismisses it after a comment answer,
     * so a comment answer relies on showDialog having run first.
     */
    lateinit var dialog: Dialog
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // All the view ids looked up below belong to this inflated layout.
        return inflater.inflate(R.layout.activity_product_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as MainActivity).findViewById<BottomNavigationView>(R.id.nav_view).visibility =
            View.GONE

        // The current user is read here so onSuccess can compare the post owner and the likers
        // against user.id.
        user = UserInfoSingleton.getInstance(requireContext()).userInfo
        presenter = BlogsPresenter(this)
        val bundle = this.arguments
        // Without arguments no request is sent and the screen stays empty.
        if (bundle != null) {
            blogId = bundle.getInt("id")
            presenter.getBlogById(blogId)
        }

        blogsViewModel = ViewModelProviders
            .of(this, ExploreViewModelFactory(activity!!.application, this))
            .get(BlogsViewModel::class.java)
        // Android keeps the view model for the fragment it makes again (as after a rotation), so
        // the model reports to this one.
        blogsViewModel.blogsView = this
        // setupRecyclerView must run before initListener, because the scroll listener is built on
        // the linearLayoutManager it creates.
        setupRecyclerView()
        initListener()
    }

    private fun setupRecyclerView() {
        // Replaces the presenter made in onViewCreated; both report to this fragment, so the
        // pending getBlogById answer still arrives here.
        presenter = BlogsPresenter(this)
        adapter = Comments(itemList)
        linearLayoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.commentsRv).layoutManager =
            linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.commentsRv).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.commentsRv).isNestedScrollingEnabled = false
        requireView().findViewById<RecyclerView>(R.id.commentsRv).adapter = adapter
    }

    private fun initListener() {

        // onLoadMore has an empty body, so scrolling never fetches more; all comments come with
        // the post itself.
        recyclerViewScrollListener = object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
            override fun onLoadMore(
                page: Int,
                totalItemsCount: Int,
                view: RecyclerView
            ) {
            }
        }
        requireView().findViewById<RecyclerView>(R.id.commentsRv)
            .addOnItemTouchListener(
                RecyclerItemClickListener(
                    requireContext(),
                    requireView().findViewById<RecyclerView>(R.id.commentsRv),
                    object : RecyclerItemClickListener.OnItemClickListener {
                        // Taps and long presses on comments are caught but have no effect.
                        override fun onItemClick(view: View, position: Int) {
                        }

                        override fun onLongClick(view: View, position: Int) {
                        }
                    }))


        requireView().findViewById<RecyclerView>(R.id.commentsRv)
            .addOnScrollListener(recyclerViewScrollListener!!)

    }

    /**
     * The author's mobile number, under the "picker_phone" key, is the only data passed to the
     * chat screen.
     */
    private fun openChat(phone: String) {
        val bundle = Bundle()
        bundle.putString("picker_phone", phone)
        val intent = Intent(requireContext(), ChatActivity::class.java)
        intent.putExtras(bundle)
        requireContext().startActivity(intent)
    }

    /**
     * These BlogsView callbacks do nothing here, and getBlogAdapter returns null because this
     * screen holds no list of blogs.
     */
    override fun titleRequired() {
    }

    override fun contentRequired() {
    }

    override fun imagesRequired() {
    }

    override fun getBlogAdapter(): Subjects? {
        return null
    }


    override fun categoryRequired() {
    }

    @SuppressLint("SetTextI18n")
    override fun onSuccess(obj: Any?) {

        // Responses are told apart by type. A BlogsModel is the full blog. A BaseModel whose
        // message contains "comment" confirms a new comment, a JsonObject the deletion. Anything
        // else is handled as a like toggle.
        if (obj is BlogsModel) {
            blog = obj
            requireView().findViewById<TextView>(R.id.titleTv).text = obj.title
            requireView().findViewById<TextView>(R.id.description).text = obj.content

            // The indicator is shown first and hidden only for exactly one image: 3 images keep
            // it, 1 hides it, and 0 images fall back to the single cover image with the indicator
            // still shown.
            requireView().findViewById<CircleIndicator>(R.id.indicator).visibility = View.VISIBLE

            if (obj.images.size == 1) {
                requireView().findViewById<CircleIndicator>(R.id.indicator).visibility = View.GONE

            }
            // With no gallery images, the pager shows obj.image as its only page.
            if (obj.images.isEmpty()) {
                pagerAdapter = ImagePagerAdapter(requireContext(), arrayListOf(obj.image))
            } else
                pagerAdapter = ImagePagerAdapter(requireContext(), obj.images)

            requireView().findViewById<RtlViewPager>(R.id.viewpager).adapter = pagerAdapter
            requireView().findViewById<CircleIndicator>(R.id.indicator).setViewPager(
                requireView().findViewById<RtlViewPager>(R.id.viewpager)
            )


            // Edit and delete appear only when the logged-in user wrote the post; nothing here
            // hides them again.
            if (user.id == obj.user.id) {
                requireView().findViewById<ImageView>(R.id.deleteImg).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.edirImg).visibility = View.VISIBLE

            }

            requireView().findViewById<TextView>(R.id.userNameTv).text = obj.user.name
            Glide.with(requireContext()).load(obj.user.profile)
                .into(requireView().findViewById<CircleImageView>(R.id.userImg))

            // Counts are joined with a localized word, e.g. likes_count 12 gives "12 " followed by
            // the like_hint text.
            requireView().findViewById<TextView>(R.id.likedCountTv).text =
                "${obj.likes_count} ${getString(R.string.like_hint)}"
            requireView().findViewById<TextView>(R.id.commectCountsTv).text =
                "${obj.comments_count} ${getString(R.string.comment_hine)}"

            requireView().findViewById<TextView>(R.id.viewsCountsTv).text =
                "${obj.seen} ${getString(R.string.views_hint)}"



            val appPref = AppPreferenceManager.getInstance(requireContext())


            if (appPref.language == "en") {
                // A category_id missing from the cached categories shows no name. Language "en"
                // uses nameEn and every other language uses nameAr.
                requireView().findViewById<TextView>(R.id.categoryNameTv).text =
                    appPref.cat.firstOrNull { it.id == obj.category_id }?.nameEn

            } else {
                requireView().findViewById<TextView>(R.id.categoryNameTv).text =
                    appPref.cat.firstOrNull { it.id == obj.category_id }?.nameAr

            }
            // The icon is reset to inactive before the loop, so every reload redraws the like
            // state from likesModels.
            requireView().findViewById<ImageView>(R.id.likeImg).setImageResource(R.drawable.ic_like_unactive)

            requireView().findViewById<TextView>(R.id.timeTv).text =
                obj.created_at
            // If any like's user_id equals user.id, e.g. likes from users 4 and 9 with user.id 9,
            // the icon turns active and isLiked becomes true.
            for (item in obj.likesModels) {
                if (item.user_id == user.id) {
                    requireView().findViewById<ImageView>(R.id.likeImg)
                        .setImageResource(R.drawable.ic_like_active)
                    blog.isLiked = true
                }
            }


            if (obj.commentsModels.isNotEmpty()) {

                // The blog is reloaded after each new comment, so replace the old list
                itemList.clear()
                itemList.addAll(obj.commentsModels)
                adapter.notifyDataSetChanged()
                requireView().findViewById<TextView>(R.id.commentsTitleTv).visibility = View.VISIBLE
            } else
                requireView().findViewById<TextView>(R.id.commentsTitleTv).visibility = View.GONE

            // Listeners are set again on every load, replacing the earlier ones, so each captures
            // the latest obj.
            requireView().findViewById<ImageView>(R.id.commentImg).setOnClickListener {
                showDialog(obj.id)
            }
            requireView().findViewById<ImageView>(R.id.likeImg).setOnClickListener {
                // Sends 1 to like and 0 to unlike; because obj is the same instance as blog, the
                // flip in the like branch makes the next tap send the opposite value.
                blogsViewModel.likeBlog(obj.id, if (!obj.isLiked) 1 else 0, null, -1)

            }
            requireView().findViewById<ImageView>(R.id.chatImg).setOnClickListener {
                openChat(obj.user.mobile)
            }
            requireView().findViewById<TextView>(R.id.chatTv).setOnClickListener {
                openChat(obj.user.mobile)
            }

            requireView().findViewById<ImageView>(R.id.shareImg).setOnClickListener {
                // Shares a plain-text link built from the post id, e.g. id 42 ends the link in
                // /blog/view/42.
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Post URL")
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "http://app-host.example/blog/view/${obj.id}"
                )
                startActivity(Intent.createChooser(shareIntent, "Share URL"))

            }

            requireView().findViewById<ImageView>(R.id.edirImg).setOnClickListener {
                // The post is passed to the edit screen as Gson JSON under the "blog" key,
                // together with the same parent view.
                val fragment = UpdateBlogFragment(bView)
                val bundle = Bundle()
                bundle.putString("blog", Gson().toJson(obj))
                fragment.arguments = bundle
                (context as AppCompatActivity).addFragment(fragment)
            }

            requireView().findViewById<ImageView>(R.id.deleteImg).setOnClickListener {
                // Deletion only runs after confirming; its JsonObject answer reaches the branch
                // that closes this screen.
                SweetAlertDialog(requireContext(), SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(requireContext().getString(R.string.arr_you_sure_hint))
                    .setContentText(requireContext().getString(R.string.delete_confirm_hint))
                    .setConfirmText(requireContext().getString(R.string.yes_hint))
                    .setConfirmClickListener { sDialog ->
                        blogsViewModel.deleteBlog(obj.id, 0, null)
                        sDialog.dismissWithAnimation()
                    }
                    .show()
            }

        } else {
            if (obj is BaseModel<*> && obj.message.contains("comment")) {
                // The post is fetched again so the new comment and the updated counts come from
                // the server.
                presenter.getBlogById(blogId)
                longToast(getString(R.string.success_added_comment))
                // The dialog closes only here, so when a comment fails it stays open with the
                // typed text.
                dialog.dismiss()
            } else if (obj is JsonObject) {
                // deleteBlog hands over blogs/delete's plain JSON answer: the blog is gone
                longToast(getString(R.string.success_deleted))
                // Leaves the screen of the deleted post by going back.
                activity?.onBackPressed()
            } else {
                // Any other response is taken as the result of toggling the like
                if (blog.isLiked) {
                    requireView().findViewById<ImageView>(R.id.likeImg).setImageResource(R.drawable.ic_like_unactive)
                    // Unliking updates the count locally, e.g. 5 becomes 4, without fetching the
                    // post again.
                    blog.likes_count -= 1
                    requireView().findViewById<TextView>(R.id.likedCountTv).text =
                        "${blog.likes_count} ${getString(R.string.like_hint)}"

                    blog.isLiked = false


                } else {
                    blog.likes_count += 1
                    requireView().findViewById<TextView>(R.id.likedCountTv).text =
                        "${blog.likes_count} ${getString(R.string.like_hint)}"

                    requireView().findViewById<ImageView>(R.id.likeImg)
                        .setImageResource(R.drawable.ic_like_active)
                    blog.isLiked = true


                }
                // The parent list gets the same changed instance, so its row shows the new like
                // state without a reload.
                bView?.getBlogAdapter()?.updateItem(blog)

            }

        }

    }

    /**
     * Only the base behaviour runs; this screen pages nothing.
     */
    override fun onLoadMore(obj: Any?) {
        super.onLoadMore(obj)


    }

    @SuppressLint("CutPasteId")
    private fun showDialog(id: Int) {
        // A new dialog is built on each tap and replaces the field, so onSuccess always dismisses
        // the latest one.
        dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Not cancelable, so only the cancel button or a successful comment closes it.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.comment_dialog)
        val body = dialog.findViewById<EditText>(R.id.etComment)
        val yesBtn = dialog.findViewById<TextView>(R.id.addCommentBtn)
        val cancelBtn = dialog.findViewById<TextView>(R.id.cancelBtn)
        yesBtn.setOnClickListener {
            // Only a truly empty text is refused; a text of spaces such as "  " is sent as a
            // comment.
            if (body.text.toString().isEmpty())
                body.error = requireContext().getString(R.string.required_field_message)
            else
                blogsViewModel.comment(id, body.text.toString())
        }
        cancelBtn.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }
}
