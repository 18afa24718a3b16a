/*
 * Supplies a RecyclerView with one card per Business followed by placeholder rows, choosing the
 * row kind by position alone. getItemCount sets how many placeholders follow the real items, based
 * on canLoadMore. getItemViewType and onCreateViewHolder then pick a layout for each position.
 * onBindViewHolder fills each row, sends taps to listener and reports when the last real item is
 * bound, so the host can fetch more. The list is only read here, so the host must notify the
 * adapter after changing it.
 */
package net.fenvidor.c4p.ui.fragment.businesses

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.response.businesses.Business
import net.fenvidor.c4p.data.remote.service.FileUrlProvider

class BusinessAdapter(private val items: List<Business>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val VIEW_TYPE_LOADING = 1
    private var VIEW_TYPE_ITEM = 0
    private var isLoaderVisible = false
    private var loadingCount = 2
    var canLoadMore = true
    var listener: BusinessesAdapterHorizontalListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val reView: RecyclerView.ViewHolder
        if (viewType == VIEW_TYPE_ITEM) {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_businesses_horizontal, parent, false)
            reView = BusinessesHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_place_holder_businesses, parent, false)
            reView = LoadingViewHolder(itemView)
        }
        return reView
    }

    /**
     * Stores the flag that placeholder rows receive on their next bind; with notifyItemChange only
     * the final row is rebound, e.g. 10 items plus one placeholder rebinds position 10.
     */
    fun showLoading(isShow: Boolean, notifyItemChange: Boolean) {
        isLoaderVisible = isShow
        if (notifyItemChange)
            notifyItemChanged(itemCount - 1)
    }

    override fun getItemCount(): Int {
        // Placeholder rows: 4 while the list is still empty, 1 while more can be loaded
        loadingCount = if (items.isEmpty() && canLoadMore) 4 else if (canLoadMore) 1 else 0
        // Worked counts: 0 items with canLoadMore gives 4 rows, 10 items gives 11, and 10 items
        // without canLoadMore gives 10.
        return items.size + loadingCount
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BusinessesHolder) {
            // Indexing is in range because getItemViewType gives the item type only to positions
            // below items.size.
            holder.bindBusinesses(items[position])
            holder.itemView.setOnClickListener {
                // The position is the one captured at bind time, not re-read when the tap happens.
                listener?.businessesOnClickItem(items[position])
            }
        } else if (holder is LoadingViewHolder) {
            holder.showLoading(isLoaderVisible)
            // An empty listener, so tapping a placeholder does nothing.
            holder.itemView.setOnClickListener { }
        }
        // Runs on every bind of the last real item, including rebinds, so the listener may be
        // called more than once; with an empty list this is -1 and never matches.
        if (position == items.size - 1) {
            listener?.businessesAdapterHorizontalScrollToLastItem()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With 5 items, positions 0 to 4 are businesses and position 5 onward are placeholders.
        return if (position >= items.size) VIEW_TYPE_LOADING else VIEW_TYPE_ITEM
    }

    /**
     * Implemented by the host to receive item taps and the reached-the-end signal that drives
     * paging.
     */
    interface BusinessesAdapterHorizontalListener {
        fun businessesOnClickItem(business: Business)
        fun businessesAdapterHorizontalScrollToLastItem()
    }


    private class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun showLoading(isShow: Boolean) {
        }
    }

    class BusinessesHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        init {
            v.setOnClickListener(this)
        }

        fun bindBusinesses(business: Business) {
            // Only the first image is shown, and an empty string is passed when there are none.
            val imageFullUrl = FileUrlProvider.instance
                .getFullUrl(business.images.firstOrNull() ?: "")
            Glide.with(itemView.context)
                .load(imageFullUrl)
                .centerCrop()
                .custom()
                .into(itemView.findViewById<ImageView>(R.id.ivBusinesses))
            itemView.findViewById<TextView>(R.id.tvBusinessesTitle).text = business.name
            itemView.findViewById<TextView>(R.id.tvDistance).text =
                Utils.formatNumber2(business.nearestLocation?.distance ?: 0.0)
            // Exactly one location shows its name, or its address when the name is null or empty;
            // any other count shows a count label, e.g. 3 gives "3 locations" and 0 gives "0
            // location".
            itemView.findViewById<TextView>(R.id.tvBusinessesAddress).text =
                if (business.locations.size == 1) {
                    if (business.locations.first().name.isNullOrEmpty()) {
                        business.locations.first().address
                    } else {
                        business.locations.first().name
                    }
                } else {
                    val stringTitlePlural =
                        if (business.locations.size < 2) " location" else " locations"
                    business.locations.size.toString() + stringTitlePlural
                }

            // The distance row is visible only when the stored permission flag and the device's
            // location mode are both on.
            if (GlobalStorage.isAcceptPermissionLocation && Utils.isLocationModeEnabled(itemView.context)) {
                itemView.findViewById<LinearLayout>(R.id.lnDistance).visibility = View.VISIBLE
            } else {
                itemView.findViewById<LinearLayout>(R.id.lnDistance).visibility = View.GONE
            }

            // Visibility is set in both branches because holders are recycled, so a logo left
            // visible by an earlier business would otherwise remain.
            if (business.logo != null && !business.logo.url.isNullOrBlank()) {
                itemView.findViewById<CircleImageView>(R.id.cvBusinessLogo).visibility = View.VISIBLE
                showLogo(business.logo.url.toString())
            } else {
                itemView.findViewById<CircleImageView>(R.id.cvBusinessLogo).visibility = View.GONE

            }
        }

        private fun showLogo(logo: String) {
            Glide.with(itemView.findViewById<CircleImageView>(R.id.cvBusinessLogo)).load(logo)
                .custom()
                .into(itemView.findViewById<CircleImageView>(R.id.cvBusinessLogo))
        }


        override fun onClick(v: View) {
        }
    }
}
