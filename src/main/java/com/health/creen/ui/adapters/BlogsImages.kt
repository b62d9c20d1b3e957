/*
 * Shows blog posts as a grid of square image cells and opens a post's details when its image is
 * tapped. Each new cell is sized from the parent's width once the parent has been laid out, and
 * images load through Glide with a placeholder. updateLikeStatus lets callers change a post's
 * liked flag and redraw only that cell. The stored user is read once, when the adapter is built.
 */
package com.health.creen.ui.adapters

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.health.creen.R
import com.health.creen.UserInfoSingleton
import com.health.creen.ui.fragments.main.blogs.BlogDetailsFragment
import com.health.creen.ui.fragments.main.blogs.BlogsView
import com.health.creen.ui.models.BlogsModel
import com.health.creen.ui.models.UserModel
import com.health.creen.utils.AppPreferenceManager
import com.health.creen.utils.extenstions.addFragment

/**
 * blogView may be null and is passed on unchanged to each details fragment that is opened.
 */
class BlogsImages(var context: Context, var itemList: List<BlogsModel>, val blogView: BlogsView?) :
    RecyclerView.Adapter<BlogsImages.ViewHolder>() {

    private val appPreferenceManager: AppPreferenceManager = AppPreferenceManager(context)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_posts_grid_view, parent, false)


        // This listener sizes the cell at the parent's next layout pass and then goes from the
        // parent's observer. For example, a parent 930 px wide gives 930 / 3.1 = 300 px square
        // cells.
        val vto: ViewTreeObserver = parent.viewTreeObserver
        // ViewTreeObserver throws IllegalStateException on registration once it is no longer
        // alive, so registration only happens while it is.
        if (vto.isAlive) {
            vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Square cells, roughly three per row
                    parent.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val layoutParams = view.layoutParams
                    layoutParams.width = (parent.width / 3.1).toInt()
                    layoutParams.height = layoutParams.width
                    view.layoutParams = layoutParams
                }
            })
        }

        return ViewHolder(view)


    }


    var user: UserModel? = null

    init {
        // Read once here, so a later change to the stored user is not seen by this adapter.
        user = UserInfoSingleton.getInstance(context).userInfo
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(itemList.get(position))
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    lateinit var dialog: Dialog

    /**
     * A like value of 1 marks the post liked and any other value unliked; updateLikeStatus(0, 4)
     * clears the flag of the fifth item and rebinds just that cell. position must lie within
     * itemList.
     */
    fun updateLikeStatus(like: Int, position: Int) {
        itemList[position].isLiked = like == 1
        notifyItemChanged(position)
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val postImg: ImageView = itemView.findViewById(R.id.postImg)

        fun bindItems(item: BlogsModel) {



            Glide.with(itemView.context)
                .load(item.image)
                .placeholder(R.drawable.ic_placeholder)
                .into(postImg)
            postImg.scaleType = ImageView.ScaleType.CENTER_CROP

            postImg.setOnClickListener {
                val fragment = BlogDetailsFragment(blogView)
                val bundle = Bundle()
                // The id is read through adapterPosition when the tap happens, while isLiked comes
                // from the item given at bind time; both go to the details fragment as its "id"
                // and "isLiked" arguments.
                bundle.putInt("id", itemList[adapterPosition].id)
                bundle.putBoolean("isLiked", item.isLiked)
                fragment.arguments = bundle
                // The cast needs the adapter to have been built with an AppCompatActivity as its
                // context.
                addFragment(context as AppCompatActivity, fragment)

            }


        }
    }
}
