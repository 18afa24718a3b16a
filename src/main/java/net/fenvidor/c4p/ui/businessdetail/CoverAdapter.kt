/*
 * Shows business cover images in a RecyclerView, one item per image URL string. Since a string is
 * its own identity, DiffUtil treats equal strings as the same unchanged item. Each holder loads
 * its URL through Glide, with the custom() extension applied, into the businessCover view.
 */
package net.fenvidor.c4p.ui.businessdetail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.custom

class CoverAdapter : ListAdapter<String, CoverAdapter.CoverViewHolder>(DIFF_CALLBACK) {
    companion object {
        /**
         * Identity and content are both plain string equality, so duplicate URLs in a list count
         * as equal items when DiffUtil matches them.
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

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoverViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_business_cover, parent, false)
        return CoverViewHolder(view)
    }

    override fun onBindViewHolder(holder: CoverViewHolder, position: Int) {
        // The item is an image URL string, despite the variable name.
        val deal = getItem(position)
        holder.bind(deal)
    }

    inner class CoverViewHolder(private val view: View) :
            RecyclerView.ViewHolder(view) {
        fun bind(item: String) {
            item.let {
                // Glide.with(itemView) ties the load to the view's lifecycle, and loading into the
                // same ImageView replaces any earlier request when the holder is rebound.
                Glide.with(itemView).load(item).custom().into(itemView.findViewById<ImageView>(R.id.businessCover))
            }
        }
    }
}
