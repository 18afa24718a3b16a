/*
 * Shows a list of deals followed by placeholder rows, and reports clicks and the binding of the
 * last deal to a listener. getItemCount sets the number of placeholders from the list and
 * canLoadMore. getItemViewType marks every position past the deals as a placeholder, and
 * onCreateViewHolder inflates the matching layout. The list is the one passed in, so the owner's
 * changes appear only after it calls notify methods.
 */
package net.fenvidor.c4p.ui.fragment.deals

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.item_deal_horizontal.view.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.data.remote.model.response.deals.Deal
import net.fenvidor.c4p.data.remote.service.FileUrlProvider

class DealsAdapter(private val items: List<Deal>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var VIEW_TYPE_ITEM: Int = 0
    private val VIEW_TYPE_LOADING: Int = 1

    /**
     * This is recomputed on every getItemCount call, so its starting value only matters before the
     * first count.
     */
    private var loadingCount: Int = 2
    var canLoadMore: Boolean = true

    private var isLoaderVisible = false

    var listener: DealsAdapterHorizontalListener? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        if(viewType == VIEW_TYPE_ITEM) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_deal_horizontal, parent, false)
            viewHolder = DealHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_place_holder_deal, parent, false)
            viewHolder = LoadingViewHolder(v)
        }
        return viewHolder
   }

    fun showLoading(visible: Boolean, needUpdate: Boolean) {
        isLoaderVisible = visible
        // The placeholder is the last position. With 5 deals and canLoadMore true, the count is 6
        // and position 5 is rebound.
        if(needUpdate) notifyItemChanged(itemCount-1)
    }

    override fun getItemCount(): Int {
        // Two placeholders while empty, one while more pages may follow
        loadingCount = if(items.isEmpty()) 2 else { if(canLoadMore) 1 else 0 }
        // With no deals this gives 2. With 5 deals and canLoadMore false it gives 5, so no
        // placeholder is shown.
        return items.count() + loadingCount
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is DealHolder) {
            holder.bindFund(items[position])
            holder.itemView.setOnClickListener {
                // The deal is looked up by the bound position when the row is clicked, not when it
                // is bound.
                listener?.dealsOnClickItem(items[position])
            }
        } else if(holder is LoadingViewHolder) {
            holder.showLoading(isLoaderVisible)
            holder.itemView.setOnClickListener {}
        }

        // When the list is empty, items.size - 1 is -1, so no position matches and the listener is
        // not called.
        if(position == items.size - 1) {
            listener?.dealsAdapterHorizontalScrollToLastItem()
        }
    }

    override fun getItemViewType(position: Int) = if(position >= items.size) VIEW_TYPE_LOADING else VIEW_TYPE_ITEM

    class DealHolder(v: View): RecyclerView.ViewHolder(v), View.OnClickListener {
        override fun onClick(v: View) {

        }

        init {
            v.setOnClickListener(this)
        }

        fun bindFund(deal: Deal) {
            // A deal without images passes an empty string to getFullUrl.
            Glide.with(itemView.context)
                .load(FileUrlProvider.getInstance().getFullUrl(deal.images?.firstOrNull() ?: ""))
                .centerCrop()
                .custom()
                .into(itemView.ivDeal)

            itemView.tvDealTitle.text = deal.name
            itemView.tvDealAddress.text = deal.description
        }
    }

    private class LoadingViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun showLoading(visible: Boolean) {

        }
    }

    interface DealsAdapterHorizontalListener {
        fun dealsOnClickItem(deal: Deal)
        fun dealsAdapterHorizontalScrollToLastItem()
    }
}
