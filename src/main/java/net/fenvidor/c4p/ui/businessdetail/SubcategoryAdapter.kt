/*
 * Shows subcategory names as a list of plain strings, each row showing one string as text.
 * ListAdapter compares each newly submitted list with the old one on its own using DIFF_CALLBACK,
 * so callers only submit lists and never call notify methods.
 */
package net.fenvidor.c4p.ui.businessdetail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.item_business_subcategory.view.*

import net.fenvidor.c4p.R

class SubcategoryAdapter : ListAdapter<String, SubcategoryAdapter.SubcategoryViewHolder>(DIFF_CALLBACK) {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
            : SubcategoryViewHolder {

        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_business_subcategory, parent, false)
        return SubcategoryViewHolder(
            itemView
        )
    }

    override fun onBindViewHolder(holder: SubcategoryViewHolder, position: Int) {
        // Reads from the list most recently submitted to ListAdapter.
        val item = getItem(position)
        holder.bind(item)
    }

    inner class SubcategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: String) {
            itemView.subcategoryName.text = item
        }
    }

    companion object {

        /**
         * Both checks use string equality, so each string serves as its own identity. Two equal
         * names count as the same item, and a changed name counts as a removal plus an insertion.
         */
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<String>() {
            override fun areItemsTheSame(oldItem: String, newItem: String): Boolean {
                return oldItem == newItem
            }

            override fun areContentsTheSame(oldItem: String, newItem: String): Boolean {
                return oldItem == newItem
            }
        }

    }

}
