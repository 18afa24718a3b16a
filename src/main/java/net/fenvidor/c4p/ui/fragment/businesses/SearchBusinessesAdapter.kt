/*
 * Shows a horizontal list of businesses followed by placeholder rows while more results can be
 * loaded. getItemCount adds the placeholder rows based on canLoadMore, and getItemViewType treats
 * every position past the real items as a placeholder. onBindViewHolder fills business rows and
 * forwards their clicks to the listener. When the last real business is bound, it also calls the
 * listener so the owner can fetch the next page. showLoading stores a flag for the placeholders
 * and can refresh the final row.
 */
package net.fenvidor.c4p.ui.fragment.businesses

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.remote.model.response.businesses.Business
import net.fenvidor.c4p.data.remote.service.FileUrlProvider

class SearchBusinessesAdapter(private val items: List<Business>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var listener: BusinessesAdapterHorizontalListener? = null
    var canLoadMore = false

    private var isLoaderVisible = false
    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1
    private var loadingCount = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_ITEM) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_search_businesses_horizontal, parent, false)
            BusinessesHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_place_holder_search_businesses, parent, false)
            LoadingViewHolder(v)
        }
    }

    /**
     * itemCount - 1 is the last adapter position, which is a placeholder whenever canLoadMore is
     * true; with 5 businesses and canLoadMore, the count is 6 and position 5 is refreshed.
     */
    fun showLoading(loading: Boolean, needUpdate: Boolean) {
        isLoaderVisible = loading
        if (needUpdate)
            notifyItemChanged(itemCount - 1)
    }

    override fun getItemCount(): Int {
        // The trailing placeholder count is recomputed on every call. An empty list that can load
        // more shows 4 skeleton rows, a non-empty one shows 1, and none are added once canLoadMore
        // is false; for example, 10 businesses with canLoadMore gives 11.
        loadingCount = if (items.isEmpty() && canLoadMore) {
            4
        } else if (canLoadMore) {
            1
        } else {
            0
        }
        return items.size + loadingCount
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BusinessesHolder) {
            // position indexes items directly because getItemViewType only yields a business
            // holder for positions below items.size.
            holder.bindBusinesses(items[position])
            holder.itemView.setOnClickListener {
                listener?.businessesOnClickItem(items[position])
            }
        } else if (holder is LoadingViewHolder) {
            holder.showLoading(isLoaderVisible)
            // Placeholder rows swallow clicks
            holder.itemView.setOnClickListener {

            }
        }
        // With an empty list, items.size - 1 is -1, which no position matches, so the last-item
        // callback fires only once at least one business exists.
        if (position == items.size - 1) {
            listener?.businessesAdapterHorizontalScrollToLastItem()
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position >= items.size) {
            VIEW_TYPE_LOADING
        } else {
            VIEW_TYPE_ITEM
        }
    }

    class BusinessesHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {

        }

        fun bindBusinesses(business: Business) {
            Glide.with(itemView.context)
                        .load(FileUrlProvider.instance.getFullUrl(business.images.firstOrNull()?:""))
                        .centerCrop()
                        .custom()
                        .into(itemView.findViewById<ImageView>(R.id.ivBusinesses))

            // Holders are recycled, so the logo's visibility is set on both branches; otherwise a
            // row could keep a logo from a previously bound business.
            if (business.logo != null && business.logo.url?.isNotBlank() == true){
                itemView.findViewById<CircleImageView>(R.id.cvBusinessLogo).visibility = View.VISIBLE
                Glide.with(itemView.context).load(business.logo.url).centerCrop().custom()
                    .into(itemView.findViewById<CircleImageView>(R.id.cvBusinessLogo))
            }else{
                itemView.findViewById<CircleImageView>(R.id.cvBusinessLogo).visibility = View.GONE
            }

            itemView.findViewById<TextView>(R.id.tvBusinessesTitle).text = business.name

            // A business without a nearest location shows the formatted value of 0.0 as its
            // distance.
            itemView.findViewById<TextView>(R.id.tvDistance).text = Utils.formatNumber2(business.nearestLocation?.distance
                    ?: 0.0)
            // One location shows its name, falling back to the address when the name is null or
            // empty; any other count shows a label, so 0 gives "0 location" and 3 gives "3
            // locations".
            itemView.findViewById<TextView>(R.id.tvBusinessesAddress).text = if (business.locations.size == 1) {
                if (business.locations.first().name?.isNotEmpty() == true) business.locations.first().name else business.locations.first().address
            } else {
                if (business.locations.size < 2) "${business.locations.size} location" else "${business.locations.size} locations"
            }
        }
    }

    private class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun showLoading(loading: Boolean) = Unit
    }

    /**
     * Implemented by the owner to receive row clicks and the signal that the last business has
     * been bound.
     */
    interface BusinessesAdapterHorizontalListener {
        fun businessesOnClickItem(business: Business)
        fun businessesAdapterHorizontalScrollToLastItem()
    }
}
