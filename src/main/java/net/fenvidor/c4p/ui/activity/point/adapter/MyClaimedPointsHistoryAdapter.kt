/*
 * Shows claimed-point coupons in a RecyclerView, with trailing placeholder rows while more pages
 * may follow. getItemCount and getItemViewType together decide the layout: positions below
 * coupons.size are data rows, and every later position is a placeholder. Binding the last position
 * asks the listener for more. The host then updates canLoadMore, and the loader flag through
 * showLoading, whose needUpdate rebinds only the final row.
 */
package net.fenvidor.c4p.ui.activity.point.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.item_my_claimed_points.view.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.remote.model.response.coupons.Coupon

class MyClaimedPointsHistoryAdapter(
    val coupons: List<Coupon>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Host callbacks; while null, load requests and clicks are dropped.
     */
    var listener: Listener? = null
    /**
     * The row count follows this flag, so a change only shows once the adapter is notified.
     */
    var canLoadMore = true

    interface Listener {
        fun onLoadMore()
        fun onItemClick(position: Int)
    }

    private var isLoaderVisible = false
    private val VIEW_LOADING = 1
    private var VIEW_DATA = 0

    /**
     * Stores the flag for the next placeholder bind; with needUpdate only the last row is rebound,
     * which is the loading row while canLoadMore is true.
     */
    fun showLoading(loading: Boolean, needUpdate: Boolean) {
        isLoaderVisible = loading
        if (needUpdate) notifyItemChanged(itemCount - 1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        if (viewType == VIEW_DATA) {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_my_claimed_points, parent, false)
            viewHolder = DataViewHolder(view)
        } else {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_place_holder_my_claimed_points, parent, false)
            viewHolder = LoadingViewHolder(view)
        }
        return viewHolder

    }

    // With no data yet, ten placeholder rows are shown while more can be loaded
    override fun getItemCount(): Int {
        return if (coupons.isEmpty()) {
            if (canLoadMore) 10 else 0
        } else {
            // Example: 15 coupons give 16 rows, with position 15 as the loading row; with
            // canLoadMore false they give 15.
            if (canLoadMore) coupons.size + 1 else coupons.size
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is DataViewHolder) {
            holder.bindData(coupons[position])
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // position is the value captured when the row was bound, not re-read at click
                    // time.
                    listener?.onItemClick(position)
                }

            })
        } else if (holder is LoadingViewHolder) {
            holder.showLoading(isLoaderVisible)
        }
        // Binding the final row, data or placeholder, requests the next page; with canLoadMore
        // false that row is the last coupon.
        if (position == itemCount - 1)
            listener?.onLoadMore()

    }

    override fun getItemViewType(position: Int): Int {
        return if (position < coupons.size) VIEW_DATA
        else VIEW_LOADING
    }

    inner class DataViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        private var coupon: Coupon? = null
        fun bindData(coupon: Coupon) {
            this.coupon = coupon
            itemView.tvClaimedTitle.text = "${coupon.businessLocation?.business?.name} - ${coupon.deal?.name}"
            // claimedPoints is truncated to Int and shown as a deduction, e.g. 25.0 becomes -25;
            // null shows -0.
            itemView.tvClaimedPointSub.text = "-${coupon.claimedPoints?.toInt() ?: 0}"
            itemView.tvClaimedDate.text = Utils.parseFormatDateFromPointDetail("${coupon.claimedAt}")
        }
    }

    private class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun showLoading(loading: Boolean) {

        }

    }
}
