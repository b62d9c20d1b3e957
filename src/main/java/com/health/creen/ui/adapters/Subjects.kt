/*
 * Shows a list of blog posts in a RecyclerView, one row per BlogsModel in itemList, with author,
 * category, counts, post image and like, comment, edit and delete actions. bindItems fills a row
 * from its model and wires its clicks: likes, comments and deletes go to BlogsViewModel, and
 * navigation adds fragments through the context, which must therefore be an AppCompatActivity.
 * updateLikeStatus, updateItem and deleteItem change itemList in place and notify the RecyclerView
 * for the changed row. The signed-in user is read once at construction and used for ownership and
 * like checks. The isUpdatedFromDetails flag is shared across all rows and changes how like state
 * is derived.
 */
package com.health.creen.ui.adapters

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import cn.pedant.SweetAlert.SweetAlertDialog
import com.health.creen.R
import com.health.creen.UserInfoSingleton
import com.health.creen.ui.fragments.main.blogs.BlogDetailsFragment
import com.health.creen.ui.fragments.main.blogs.BlogsFragment
import com.health.creen.ui.fragments.main.blogs.BlogsView
import com.health.creen.ui.fragments.main.blogs.BlogsViewModel
import com.health.creen.ui.fragments.main.blogs.UpdateBlogFragment
import com.health.creen.ui.fragments.main.profile.FirstFragment
import com.health.creen.ui.fragments.main.profile.MyAccountFragmentV2
import com.health.creen.ui.models.BlogsModel
import com.health.creen.ui.models.UserModel
import com.health.creen.utils.AppPreferenceManager
import com.health.creen.utils.extenstions.addFragment

import java.util.ArrayList

/**
 * When isOtherUser is true, taps on a row's author image or name do nothing.
 */
class  Subjects(var context: Context, var itemList: ArrayList<BlogsModel>,
                val blogsViewModel: BlogsViewModel,val isOtherUser : Boolean=false, val blogView : BlogsView): RecyclerView.Adapter<Subjects.ViewHolder>() {

    private lateinit var appPreferenceManager: AppPreferenceManager
    /**
     * Read once in init, so later changes to UserInfoSingleton are not seen by this adapter.
     */
    var user : UserModel

    /**
     * Holds the most recent comment dialog; each showDialog call replaces it.
     */
    lateinit var dialog: Dialog

    /**
     * Set by updateItem and never reset here, so after one update every row trusts its model's
     * isLiked flag instead of scanning likesModels.
     */
    private var isUpdatedFromDetails : Boolean  = false

    init {
        appPreferenceManager = AppPreferenceManager(context)
        user = UserInfoSingleton.getInstance(context).userInfo
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_subject_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(itemList[position])
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * A like of 1 marks the row liked and adds one to the count (4 becomes 5); any other value
     * marks it unliked and subtracts one. The position must be a valid index into itemList.
     */
    fun updateLikeStatus(like: Int, position: Int) {
        itemList[position].isLiked = like == 1

        itemList[position].likes_count = if(like == 1) itemList[position].likes_count + 1 else itemList[position].likes_count - 1

        notifyItemChanged(position)
    }


    /**
     * Linear search by id: only the first row with a matching id is replaced and redrawn; with no
     * match nothing changes.
     */
    fun updateItem(item: BlogsModel) {
        for(i in 0 until itemList.size){
            if(itemList[i].id == item.id){
                isUpdatedFromDetails = true
                itemList[i] = item
                notifyItemChanged(i)
                break
            }
        }
    }

    /**
     * removeAt throws if the position is out of range; rows after it shift down by one, which
     * notifyItemRemoved reports.
     */
    fun deleteItem(position: Int) {
        itemList.removeAt(position)
        notifyItemRemoved(position)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        //        BIND SUBJECTS
        val timeTv = itemView.findViewById<TextView>(R.id.timeTv)

        val commectCountsTv = itemView.findViewById<TextView>(R.id.commectCountsTv)
        val viewsCountsTv = itemView.findViewById<TextView>(R.id.viewsCountsTv)
        val likedCountTv = itemView.findViewById<TextView>(R.id.likedCountTv)
        val postTitleTv = itemView.findViewById<TextView>(R.id.postTitleTv)
        val postImg = itemView.findViewById<ImageView>(R.id.postImg)
        val userNameTv = itemView.findViewById<TextView>(R.id.userNameTv)
        val categoryNameTv = itemView.findViewById<TextView>(R.id.categoryNameTv)
        val userImg = itemView.findViewById<ImageView>(R.id.userImg)
        val arrowImg = itemView.findViewById<ImageView>(R.id.arrowImg)
        val likeImg = itemView.findViewById<ImageView>(R.id.likeImg)
        val commentImg = itemView.findViewById<ImageView>(R.id.commentImg)
        val categoryImg = itemView.findViewById<ImageView>(R.id.categoryImg)
        val edirImg = itemView.findViewById<ImageView>(R.id.edirImg)
        val deleteImg = itemView.findViewById<ImageView>(R.id.deleteImg)

        /**
         * Runs on every bind, including for recycled holders, so visibility and the like icon are
         * reset below before conditions apply; otherwise a row could keep the previous row's
         * state.
         */
        fun bindItems(item: BlogsModel) {
            postTitleTv.text = item.title

            // Each count is the number, a space and a localized suffix, for example 3 likes
            // becomes "3 " followed by the like_hint text.
            likedCountTv.text = item.likes_count.toString() + " " + context.getString(R.string.like_hint)
            commectCountsTv.text = item.comments_count.toString() + " " + context.getString(R.string.comment_hine)
            userNameTv.text = item.user.name
            viewsCountsTv.text = item.seen.toString() + " " + context.getString(R.string.views_hint)

            timeTv.text = item.created_at
            Glide.with(itemView.context)
                .load(item.user.profile)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ef_image_placeholder)
                .into(userImg)

            // A new spinner is built per bind and shown as the placeholder while the post image
            // loads; thumbnail(0.1f) first shows a one-tenth-size preview.
            val circularProgressDrawable = CircularProgressDrawable(context)
            circularProgressDrawable.strokeWidth = 5f
            circularProgressDrawable.centerRadius = 30f
            circularProgressDrawable.setColorFilter(
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    Color.parseColor(
                        "#F8B18D"
                    ), BlendModeCompat.SRC_ATOP
                )
            )
            circularProgressDrawable.start()

            Glide.with(itemView.context)
                .load(item.image)
                .thumbnail(0.1f)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(circularProgressDrawable)
                .into(postImg)

            // Reset to the inactive icon first; it is switched to active below only if the model
            // is liked.
            likeImg.setImageResource(R.drawable.ic_like_unactive)
            //Setup user props Update/Delete actions
            deleteImg.visibility = View.GONE
            edirImg.visibility = View.GONE
            // Edit and delete show only on posts whose author id equals the signed-in user's id.
            if (user.id == item.user.id) {
                deleteImg.visibility = View.VISIBLE
                edirImg.visibility = View.VISIBLE
            }

            // This scan only ever sets isLiked to true, and it writes to the model, so the flag
            // stays set on later binds.
            if (!isUpdatedFromDetails) {
                for (model in item.likesModels) {
                    if (model.user_id == user.id) {
                        item.isLiked = true
                    }
                }
            }

            if (item.isLiked) {
                likeImg.setImageResource(R.drawable.ic_like_active)
            }


            // The stored category with this item's category_id; with none (not stored yet, or a new
            // one) the row shows no category. With duplicates, the first match wins.
            val category = appPreferenceManager.cat.firstOrNull { it.id == item.category_id }

            // Only the value "en" selects English names and mirrors the arrow; any other language
            // uses the Arabic name.
            if (appPreferenceManager.language == "en") {
                arrowImg.scaleX = -1f
                categoryNameTv.text = category?.nameEn
            } else {
                categoryNameTv.text = category?.nameAr
            }

            Glide.with(itemView.context).load(category?.icon).into(categoryImg)

            likeImg.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Toggles: sends 0 to unlike a liked post, 1 to like it, along with this
                    // adapter and the row's current position.
                    val liked: Int = if (item.isLiked) 0 else 1
                    blogsViewModel.likeBlog(item.id, liked, this@Subjects, adapterPosition)
                }
            })

            commentImg.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    showDialog(item.id)

                }
            })

            postImg.setOnClickListener(View.OnClickListener {
                // The id comes from itemList at the current position, while isLiked comes from the
                // model captured at bind time.
                val blogDetailsFragment = BlogDetailsFragment(blogView)
                val bundle = Bundle()
                bundle.putInt("id", itemList[adapterPosition].id)
                bundle.putBoolean("isLiked", item.isLiked)
                blogDetailsFragment.arguments = bundle
                (context as AppCompatActivity).addFragment(blogDetailsFragment)
            })
            // bind categories
            categoryImg.setOnClickListener(View.OnClickListener {
                val blogsFragment = BlogsFragment()
                val bundle = Bundle()
                // The category icon and the category name both open the same BlogsFragment
                // filtered by this category id.
                bundle.putInt("categoryId", itemList[adapterPosition].category_id)
                blogsFragment.arguments = bundle
                (context as AppCompatActivity).addFragment(blogsFragment)
            })
            categoryNameTv.setOnClickListener(View.OnClickListener {
                val blogsFragment = BlogsFragment()
                val bundle = Bundle()
                bundle.putInt("categoryId", itemList[adapterPosition].category_id)
                blogsFragment.arguments = bundle
                (context as AppCompatActivity).addFragment(blogsFragment)
            })

            // bind user data
            userImg.setOnClickListener(View.OnClickListener {
                // The author image opens MyAccountFragmentV2, while the author name opens
                // FirstFragment; both get the same user id and phone and go into R.id.container.
                if (isOtherUser) return@OnClickListener
                val bundle = Bundle()
                val myAccountFragmentV2 = MyAccountFragmentV2()
                bundle.putInt("userId", item.user.id)
                bundle.putString("user_phone", item.user.mobile)
                myAccountFragmentV2.arguments = bundle
                (context as AppCompatActivity).addFragment(myAccountFragmentV2, R.id.container)
            })
            userNameTv.setOnClickListener(View.OnClickListener {
                if (isOtherUser) return@OnClickListener

                val bundle = Bundle()
                val firstFragment= FirstFragment()
                bundle.putInt("userId", item.user.id)
                bundle.putString("user_phone", item.user.mobile)
                firstFragment.arguments =bundle
                (context as AppCompatActivity).addFragment(firstFragment, R.id.container)
            })
            //delete/Update blog
            edirImg.setOnClickListener(View.OnClickListener {
                val updateBlogFragment = UpdateBlogFragment(blogView)
                val bundle = Bundle()
                val gson = Gson()
                // The whole model is passed as JSON under the "blog" key rather than as separate
                // fields.
                val jsonBlog = gson.toJson(item)
                bundle.putString("blog", jsonBlog)
                updateBlogFragment.arguments = bundle
                (context as AppCompatActivity).addFragment(updateBlogFragment)
            })
            deleteImg.setOnClickListener(View.OnClickListener {
                // Deletion runs only after the user confirms; the view model gets the post id, the
                // row position and this adapter, and the alert is dismissed after that call
                // returns.
                SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(context.getString(R.string.arr_you_sure_hint))
                    .setContentText(context.getString(R.string.delete_confirm_hint))
                    .setConfirmText(context.getString(R.string.yes_hint))
                    .setConfirmClickListener { sDialog ->
                        blogsViewModel.deleteBlog(item.id, adapterPosition, this@Subjects)
                        sDialog.dismissWithAnimation()
                    }
                    .show()
            })
        }

        /**
         * A fresh dialog is built on every comment tap. Because it is not cancelable, back or
         * outside taps do not close it, and only the cancel button dismisses it here.
         */
        fun showDialog(id:Int ) {
            dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCancelable(false)
            dialog.setContentView(R.layout.comment_dialog)
            val commentEt = dialog.findViewById<EditText>(R.id.etComment)

            val addCommentBtn = dialog.findViewById<TextView>(R.id.addCommentBtn)
            val cancelBtn = dialog.findViewById<TextView>(R.id.cancelBtn)
            addCommentBtn.setOnClickListener(View.OnClickListener {
                val comment = commentEt.text.toString()
                // isEmpty rejects only a blank field, so text made only of spaces is accepted and
                // sent.
                if (comment.isEmpty()) {
                    commentEt.error = context.getString(R.string.required_field_message)
                    return@OnClickListener
                }
                // The add button sends the comment for the given post id but does not dismiss the
                // dialog itself.
                blogsViewModel.comment(id, commentEt.text.toString())
            })
            cancelBtn.setOnClickListener(View.OnClickListener { dialog.dismiss() })
            dialog.show()

        }
    }
}
