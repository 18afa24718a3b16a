/*
 * Feeds a RecyclerView that shows a points summary header, the user's saved coupons and trailing
 * loading rows. The header sits at position 0, coupons at 1 through items.size, then zero to two
 * loading rows, a count getItemCount picks from whether the list is empty and from canLoadMore.
 * getItemViewType maps positions to this layout, onCreateViewHolder inflates the matching row, and
 * onBindViewHolder fills it and asks the listener for more data near the end. The owner toggles
 * loading through showLoading and clears canLoadMore when no pages remain.
 */
package net.fenvidor.c4p.ui.activity.my_donations_and_savings.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.remote.model.response.coupons.Coupon
import net.fenvidor.c4p.data.remote.model.response.point.PointResponse

class MySavingsAdapter(
        private val items: List<Coupon>,
        private val points: PointResponse?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Row type codes. onCreateViewHolder matches on these values, so they must stay distinct, and
     * any code it does not match gets the loading row.
     */
    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1
    private val VIEW_TYPE_HEADER = 3
    private var isLoaderVisible = false
    /**
     * Number of trailing loading rows, rewritten on every getItemCount call.
     */
    private var loadingCount = 2
    /**
     * The owner sets this false once every page is in. That removes the trailing loading row and
     * stops the near-end callback.
     */
    var canLoadMore: Boolean = true

    var listener: MySavingsAdapterListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_ITEM -> {
                val v =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_my_savings, parent, false)
                PointHolder(v)
            }
            VIEW_TYPE_HEADER -> {
                val v =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_my_savings_header, parent, false)
                HeaderViewHolder(v)
            }
            else -> {
                val v =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_place_holder_my_savings, parent, false)
                LoadingViewHolder(v)
            }
        }
    }

    /**
     * Stores the flag that loading rows receive on bind. With needUpdate it rebinds the last
     * position, which is the loading row when one is shown and otherwise the last coupon.
     */
    fun showLoading(loading: Boolean, needUpdate: Boolean) {
        isLoaderVisible = loading
        if (needUpdate) notifyItemChanged(itemCount - 1)
    }

    override fun getItemCount(): Int {
        // Example: 10 coupons with canLoadMore gives 10 + 1 + 1 = 12 rows, and no coupons gives 0
        // + 2 + 1 = 3, the header plus two placeholders.
        loadingCount = when {
            items.isEmpty() -> {
                //No coupons yet: show two placeholder rows
                2
            }
            canLoadMore -> {
                //More pages to load: show one loading row
                1
            }
            else -> {
                //Everything loaded: no loading row
                0
            }
        }
        return items.size + loadingCount + 1
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when {
            holder is PointHolder -> {
                // Position 0 is the header, so coupon rows are offset by one.
                val d = items[position - 1]
                holder.bindCoupon(d)
                holder.itemView.setOnClickListener {
                }
            }
            holder is HeaderViewHolder -> {
                holder.bindData(points)
            }
            holder is LoadingViewHolder -> {
                holder.showLoading(isLoaderVisible)
                holder.itemView.setOnClickListener {
                }
            }
        }

        // Fires each time the row at items.size - 2 is bound, not just once. With 10 coupons that
        // is position 8, the third coupon from the end. With two coupons it is the header, and
        // with one it never fires.
        if (position == items.size - 2 && canLoadMore && items.isNotEmpty()) {
            listener?.mySavingsAdapterScrollToLastItem()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With 10 coupons, 0 is the header, 1 to 10 are items, and 11 and above are loading rows.
        return if (position > items.size)
        // Positions past the header and the coupon items are loading rows.
            VIEW_TYPE_LOADING
        else if (position == 0)
            VIEW_TYPE_HEADER
        else
            VIEW_TYPE_ITEM
    }

    /**
     * Saved coupon item
     */

    class PointHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        init {
            v.setOnClickListener(this)
        }

        @SuppressLint("SetTextI18n")
        fun bindCoupon(coupon: Coupon) {
            val imageUrlDeal = coupon.deal?.fullImageUrl
            Glide.with(itemView.context)
                    .load(imageUrlDeal)
                    .centerCrop()
                    .custom()
                    .into(itemView.findViewById<ImageView>(R.id.ivDonation))

            itemView.findViewById<TextView>(R.id.tvBusinessesName).text = coupon.businessLocation?.business?.name
            itemView.findViewById<TextView>(R.id.tvFundTitle).text = coupon.deal?.name
            // A missing claimedPoints shows as 0. Values are truncated to Int,
            // and 1 or less uses the singular.
            if ((coupon.claimedPoints?.toInt() ?: 0) > 1) {
                itemView.findViewById<TextView>(R.id.tvPointClaimed).text = " ${coupon.claimedPoints?.toInt() ?: 0} points"
            } else {
                itemView.findViewById<TextView>(R.id.tvPointClaimed).text = " ${coupon.claimedPoints?.toInt() ?: 0} point"
            }
            // A null savedAmount leaves the text empty, and a null claimedAt reaches the date
            // parser as an empty string.
            itemView.findViewById<TextView>(R.id.tvAmountSaved).text = coupon.savedAmount?.let { Utils.formatNumber(it) }
            itemView.findViewById<TextView>(R.id.tvDateOfClaim).text = Utils.parseFormatDateFromPointDetail(coupon.claimedAt ?: "")

        }

        override fun onClick(v: View) {

        }
    }

    /**
     * Loading Item
     */
    private class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun showLoading(loading: Boolean) {

        }
    }

    private class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("SetTextI18n")
        fun bindData(point: PointResponse?) {
            // Spent points are truncated to a whole number and show 0 when absent. A missing saved
            // amount leaves the second field empty.
            itemView.findViewById<TextView>(R.id.tvTotalAmountDonated).text = (point?.data?.spentPoint?.toInt() ?: 0).toString()
            itemView.findViewById<TextView>(R.id.tvTotalPointsEarned).text = point?.data?.savedAmount?.let { Utils.formatNumber(it) }
        }
    }

}
