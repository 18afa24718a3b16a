/*
 * Shows favorited businesses in a two-column RecyclerView grid, with placeholder cells after the
 * real ones. getItemCount decides how many placeholder cells follow the list, and getItemViewType
 * sends every position past the list's end to the placeholder layout. onBindViewHolder fills the
 * real cells and sets every cell to half the recycler's width. Item removals, clicks and reaching
 * the last item are reported through the listener. onAttachedToRecyclerView must run before any
 * binding, because the width is read from mRecyclerView.
 */
package net.fenvidor.c4p.ui.fragment.favorites.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.bumptech.glide.Glide
import com.google.android.flexbox.FlexboxLayout

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.remote.model.response.businesses.Business
import net.fenvidor.c4p.data.remote.service.FileUrlProvider

class BusinessInFavoritesAdapter(private val items: MutableList<Business>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1
    var listener: BusinessInFavoritesListener? = null
    /**
     * Set again on each getItemCount call, so this starting value is overwritten before it is
     * read.
     */
    private var loadingCount = 2
    /**
     * When false and the list is not empty, no loading cell follows the items.
     */
    var canLoadMore = true
    var mRecyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    fun setUpListener(mListener: BusinessInFavoritesListener) {
        listener = mListener
    }

    /**
     * The position must be a valid index into items, or removeAt throws. When the last item goes,
     * the count jumps to six placeholders, so a single notifyItemRemoved would not match and the
     * whole list is refreshed instead.
     */
    fun deleteBusiness(position: Int) {
            items.removeAt(position)
            if (items.isEmpty()) {
                notifyDataSetChanged()
                listener?.onNoItems()
            } else {
                notifyItemRemoved(position)
            }
    }

    /**
     * Removes by equality and refreshes the whole list even when no item matched.
     */
    fun deleteFundraiserItem(business: Business) {
        items.remove(business)
        notifyDataSetChanged()
        if (items.isEmpty()) {
            listener?.onNoItems()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == VIEW_TYPE_ITEM) {
            holder = FundHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_business_in_favorites, parent, false)
            )

        } else {
            holder = LoadingViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_placeholder_business_in_favorites, parent, false)
            )

        }
        return holder
    }

    override fun getItemCount(): Int {
        // Placeholder cells while the list is empty, one loading cell while more can be loaded
        loadingCount = if (items.isEmpty()) 6 else if (canLoadMore) 1 else 0
        if (items.size + loadingCount == 0) {
            listener?.onNoItems()
        }
        // For example, 4 items with canLoadMore set give 5 rows, and 0 items give 6 placeholder
        // rows.
        return items.size + loadingCount
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FundHolder) {
            holder.bindFund(items[position])
        }
        holder.itemView.apply {
            // Each cell is half the inner width, using the bottom padding as the side inset: a
            // width of 1000 with padding 20 gives 480. This throws if the adapter is not attached.
            layoutParams.width = (mRecyclerView!!.width - mRecyclerView!!.paddingBottom * 2) / 2
        }
        // Fires every time the last real item is bound, including when it is rebound.
        if (position == items.size - 1) {
            listener?.businessAdapterScrollToLastItem()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 items, position 3 and above get the placeholder layout.
        return if (position >= items.size) VIEW_TYPE_LOADING else VIEW_TYPE_ITEM
    }

    private class LoadingViewHolder(itemView: View) : ViewHolder(itemView)

    /**
     * The whole-cell handler does nothing, so only the favorite area and the content area report
     * clicks. Each passes the holder's current adapterPosition.
     */
    inner class FundHolder(v: View) : ViewHolder(v), View.OnClickListener {
        init {
                v.setOnClickListener(this)
                v.findViewById<LinearLayout>(R.id.cvFavorite)?.setOnClickListener {
                    listener?.onLikeIconClicked(adapterPosition)
                }
                v.findViewById<FlexboxLayout>(R.id.viewContent).setOnClickListener{
                    listener?.onItemCliked(adapterPosition)
                }
        }

        override fun onClick(v: View) {
        }

        @SuppressLint("SetTextI18n")
        fun bindFund(business: Business) {
            // When there is no image, an empty path is passed to the URL provider.
            Glide.with(itemView.context)
                .load(FileUrlProvider.getInstance().getFullUrl(business.images?.firstOrNull() ?: ""))
                .centerCrop()
                .custom()
                .into(itemView.findViewById<ImageView>(R.id.ivFundInFavorites))

            itemView.findViewById<TextView>(R.id.tvBusinessTitle).text = business.name

            // A missing nearest location shows as 0 miles.
            itemView.findViewById<TextView>(R.id.tvDistance).text =   "${Utils.formatNumber2(business.nearestLocation?.distance ?: 0.0)} miles"

            // With one location, its name is shown, or its address when the name is null or empty.
            // Otherwise the count is shown: 3 gives "3 locations" and 0 gives "0 locations".
            itemView.findViewById<TextView>(R.id.tvBusinessLocation).text = if(business.locations.size == 1) { if(business.locations.first().name.isNullOrEmpty()) business.locations.first().address else business.locations.first().name }
            else "${business.locations.size}${if(business.locations.size < 2) " location" else " locations"}"

        }
    }
}
