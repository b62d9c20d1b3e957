/*
 * Gives a RecyclerView rows inflated from row_group_item that carry no item data.
 */
package com.health.creen.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.health.creen.R

class Groups : RecyclerView.Adapter<Groups.ViewHolder>()  {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Groups.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_group_item,parent, false)
        return ViewHolder(v)
    }

    /**
     * Binding sets nothing, so each row keeps the default content of its layout.
     */
    override fun onBindViewHolder(holder: Groups.ViewHolder, position: Int) {

    }

    override fun getItemCount(): Int {
        // The count is fixed at 15, so the list always shows fifteen rows.
        return 15
    }



    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {



        fun bindItems(user: String) {


        }
    }

}
