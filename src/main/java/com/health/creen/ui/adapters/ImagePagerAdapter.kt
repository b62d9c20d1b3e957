/*
 * Pages a list of image urls. instantiateItem inflates a page, starts Glide loading its url, adds
 * the page to the container and returns the view itself as the page's key. isViewFromObject and
 * destroyItem both work on that same view.
 */
package com.health.creen.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.health.creen.R
import com.health.creen.ui.models.BlogsModel

/**
 * One page per image url. A blog's images are given as they are; a blog without them is given
 * its single image as a one-url list.
 */
class ImagePagerAdapter(var context: Context, private val itemList: ArrayList<String?>) : PagerAdapter() {

    /**
     * Copies each image's url into a new ArrayList in the same order, including any null urls.
     */
    constructor(context: Context, images: List<BlogsModel.Images>) :
            this(context, images.mapTo(ArrayList()) { it.url })

    override fun getCount(): Int {
        return itemList.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // The key returned by instantiateItem is the page view, so a plain equality check matches
        // them.
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(R.layout.row_image_page, container, false)
        Glide.with(context)
            .load(itemList[position])
            .placeholder(R.drawable.ic_placeholder)
            .into(view.findViewById<ImageView>(R.id.pageImg))
        // PagerAdapter leaves adding the page to the adapter, so without this line the page would
        // never show.
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
