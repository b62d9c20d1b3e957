/*
 * Binds a list of categories to rows that show a name and an icon. The name is picked on every
 * bind from the stored language setting, and the icon loads through Glide without a placeholder.
 */
package com.health.creen.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.health.creen.R
import com.health.creen.ui.models.Categories
import com.health.creen.utils.AppPreferenceManager

/**
 * The list is only read; the adapter never changes it.
 */
class CategoriesAdapter(private val itemList: List<Categories>) :
    RecyclerView.Adapter<CategoriesAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.row_category_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.bindItems(itemList.get(position))


    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val categoryNameTv: TextView = itemView.findViewById(R.id.categoryNameTv)

        private val categoryImg: ImageView = itemView.findViewById(R.id.categoryImg)

        fun bindItems(item: Categories) {

            // Only the value "ar" selects nameAr and any other value falls back to nameEn; since
            // the setting is read on each bind, a changed language shows once rows are bound
            // again.
            categoryNameTv.text =
                if (AppPreferenceManager.getInstance(itemView.context).language == "ar") item.nameAr else item.nameEn

            Glide.with(itemView.context)
                .load(item.icon)
                .into(categoryImg)
        }
    }
}
