/*
 * Shows deals in a RecyclerView and appends placeholder rows after the real items. getItemCount
 * works out how many trailing placeholders there are from whether the list is empty and from
 * canLoadMore. getItemViewType sends every position past the deals to the placeholder layout.
 * Binding the last real deal notifies the listener, so a caller can react when the end of the list
 * is reached, for example by loading the next page.
 */
package net.fenvidor.c4p.ui.fragment.fundraisers.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.data.remote.model.response.deals.Deal
import net.fenvidor.c4p.data.remote.service.FileUrlProvider

class DealsAdapter(private val items: List<Deal>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1

    // flag for footer ProgressBar (i.e. last page)
    var canLoadMore = true
    private var isLoaderVisible = false
    /**
     * Overwritten on every getItemCount call; the starting value of 2 matches the empty-list case.
     */
    private var loadingCount: Int = 2

    var listener: DealAdapterListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_ITEM -> {
                val v1: View =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_deal, parent, false)
                FundHolder(v1)
            }
            else -> {
                val v1 = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_placeholder_deal, parent, false)
                LoadingViewHolder(v1)
            }
        }
    }

    fun showLoading(loading: Boolean, needUpdate: Boolean) {
        isLoaderVisible = loading
        // The last position is the footer only while it exists; for example, 5 deals with
        // canLoadMore gives itemCount 6, so position 5 is refreshed.
        if (needUpdate) notifyItemChanged(itemCount - 1)
    }

    // Two placeholders while empty, one loading footer while more can be loaded
    override fun getItemCount(): Int {
        // For example, no deals gives 2 placeholders, 10 deals with canLoadMore gives 11 rows, and
        // 10 deals without it gives 10 rows.
        loadingCount = when {
            items.isEmpty() -> 2
            canLoadMore -> 1
            else -> 0
        }
        return items.size + loadingCount
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FundHolder) {
            holder.bindFund(items[position])
        } else if (holder is LoadingViewHolder) {
            holder.showLoading(isLoaderVisible)
        }
        // Fires again each time the last deal is rebound, such as after scrolling back to it; with
        // no deals, items.size - 1 is -1 and never matches.
        if (position == items.size - 1) {
            listener?.dealsAdapterScrollToLastItem()
        }
    }

    /**
     * Any position at or past items.size is a placeholder row.
     */
    override fun getItemViewType(position: Int) =
        if (position >= items.size) VIEW_TYPE_LOADING else VIEW_TYPE_ITEM

    /* VIEW HOLDERS */
    class FundHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        init {
            v.setOnClickListener(this)
        }

        fun bindFund(deal: Deal) {
            // The string form of the images field is used as the path that FileUrlProvider
            // resolves into a full URL.
            val imageUrl =
                deal.images.toString()
            val imageFullUrl = FileUrlProvider.instance.getFullUrl(imageUrl)

            Glide.with(itemView.context)
                .load(imageFullUrl)
                .centerCrop()
                .custom()
                .into(itemView.findViewById<ImageView>(R.id.ivDealImage))

            itemView.findViewById<TextView>(R.id.tvDealTitle).text = deal.name
            itemView.findViewById<TextView>(R.id.tvDealDes).text = deal.description

        }

        override fun onClick(v: View) {

        }
    }

    private class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun showLoading(loading: Boolean) {
        }
    }

}
