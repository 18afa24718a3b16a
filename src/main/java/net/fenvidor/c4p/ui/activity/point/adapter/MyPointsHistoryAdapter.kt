/*
 * Shows a list of point entries followed by placeholder rows used as a loading footer.
 * getItemCount adds two placeholders for an empty list, one while canLoadMore is true, and none
 * otherwise. getItemViewType treats every position past the real items as a placeholder. Binding
 * the second-to-last real item asks the listener for more data. showLoading stores a flag that
 * placeholder rows read when they are bound.
 */
package net.fenvidor.c4p.ui.activity.point.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.fenvidor.c4p.R
import net.fenvidor.c4p.data.remote.model.response.point.ItemPoint

class MyPointsHistoryAdapter(private val items: List<ItemPoint>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1
    var listener: MyPointsAdapterListener? = null
    private var isLoaderVisible = false
    /**
     * Recomputed on every getItemCount call, so its starting value only matters before the first
     * count.
     */
    private var loadingCount = 2
    var canLoadMore = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_ITEM) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_my_points, parent, false)
            PointHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_place_holder_my_points, parent, false)
            LoadingViewHolder(v)
        }
    }

    fun showLoading(loading: Boolean, needUpdate: Boolean) {
        isLoaderVisible = loading
        if (needUpdate) {
            // The last row is a placeholder whenever loadingCount is non-zero, so only that row is
            // redrawn with the new flag.
            notifyItemChanged(itemCount - 1)
        }
    }

    override fun getItemCount(): Int {
        // For example, 10 items with canLoadMore true give 11 rows, and position 10 is a
        // placeholder.
        loadingCount = when {
            items.isEmpty() -> {
                2
            }
            canLoadMore -> {
                1
            }
            else -> {
                0
            }
        }
        return items.size + loadingCount
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PointHolder) {
            holder.bindPoint(items[position])
            holder.itemView.setOnClickListener {}
        } else if (holder is MyPointsHistoryAdapter.LoadingViewHolder) {
            holder.showLoading(isLoaderVisible)
            holder.itemView.setOnClickListener {}
        }
        // With 10 items this fires when position 8 is bound. With fewer than two items the target
        // index is negative and never matches.
        if (position == items.size - 2) {
            listener?.myPointsAdapterScrollToLastItem()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Matches getItemCount: every index from items.size upward is one of the extra placeholder
        // rows.
        return if (position >= items.size) {
            VIEW_TYPE_LOADING
        } else {
            VIEW_TYPE_ITEM
        }
    }

    class PointHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {

        }

        @SuppressLint("SetTextI18n")
        fun bindPoint(point: ItemPoint) {
            // An amount of 50 is shown as "+ 50".
            itemView.findViewById<TextView>(R.id.tvPointPlus).text = "+ ${point.amount}"

        }

    }

    private class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun showLoading(loading: Boolean) {

        }
    }
}
