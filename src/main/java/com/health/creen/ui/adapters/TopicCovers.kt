package com.health.creen.ui.adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.health.creen.R
import com.health.creen.ui.models.BlogsModel

/**
 * Shows one cover per image, plus one trailing cell with no image.
 */
class TopicCovers(var context: Context, private var itemList: List<BlogsModel.Images>): RecyclerView.Adapter<TopicCovers.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_images_item,parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // the extra last cell has no image to bind
        if (position < itemList.size)
        {
            val item = itemList[position].url
            // A null url throws NullPointerException here.
            holder.bindItems(item!!)
        } else {
            // the holder may have shown a cover before
            Glide.with(context).clear(holder.img)
            holder.img.setImageDrawable(null)
        }

    }

    //this method is giving the size of the list
    override fun getItemCount(): Int {
        // One cell more than there are images. For example, 3 images give 4 rows, and an empty
        // list still gives 1.
        return itemList.size + 1
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val img = itemView.findViewById<ImageView>(R.id.imageView)
        fun bindItems(item: String) {
            // local files are decoded directly, anything else is loaded through Glide
            if(item.startsWith("/storage/"))
            {
                // decodeFile returns null when the file can't be decoded, which leaves the view
                // without an image.
                img.setImageBitmap(BitmapFactory.decodeFile(item))
            }
            else
                Glide.with(context).load(item).into(img)



        }
    }


}
