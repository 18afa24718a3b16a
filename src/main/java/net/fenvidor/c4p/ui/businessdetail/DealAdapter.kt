/*
 * Shows a business's deals in a RecyclerView, followed by placeholder loading rows. getItemCount
 * adds a loading tail to the real items. getItemViewType treats every position past the real items
 * as a loading row. Deal rows pass clicks to the listener. When a loading row is bound while
 * canLoadMore is set and items exist, the adapter calls listener.scrollToLastItem(). items and
 * canLoadMore are changed from outside, and the adapter never notifies itself of those changes.
 */
package net.fenvidor.c4p.ui.businessdetail

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import kotlinx.android.synthetic.main.item_business_deal.view.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.remote.model.response.deals.Deal
import net.fenvidor.c4p.data.remote.service.FileUrlProvider

class DealAdapter(var items: List<Deal>, var listener: ListenerDealAdapter) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Loading rows use type 1 and deal rows use type 0; onCreateViewHolder checks only for the
     * deal type.
     */
    private val VIEW_TYPE_LOADING = 1
    private var VIEW_TYPE_ITEM = 0
    /**
     * Recomputed on every getItemCount call, so the starting value of 5 is overwritten before it
     * is used.
     */
    private var loadingCount = 5
    var canLoadMore = false

    override fun getItemCount(): Int {
        // The empty case is checked first, so it wins over canLoadMore. With 0 items there are 5
        // rows. With 12 items and canLoadMore there are 13 rows, and with 12 items otherwise there
        // are 12.
        loadingCount = when {
            // show 5 items loading but only at start, we use 'canLoadMore' to know if we can load more.
            items.isEmpty() -> 5
            canLoadMore -> 1
            else -> 0
        }

        return items.size + loadingCount
    }

    override fun getItemViewType(position: Int): Int {
        // With 12 items, positions 0 to 11 are deals and position 12 onward are loading rows.
        return if (position >= items.size) VIEW_TYPE_LOADING else VIEW_TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
            : RecyclerView.ViewHolder {

        return if (viewType == VIEW_TYPE_ITEM) {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_business_deal, parent, false)
            DealViewHolder(
                itemView
            )
        } else {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_business_deal_holder, parent, false)
            LoadingViewHolder(itemView)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is DealViewHolder) {
            holder.bind(items[position])
            // The listener receives the deal at the position this row was bound to.
            holder.itemView.setOnClickListener { listener.onClickItem(items[position]) }

        } else {
            // Loading rows are not clickable.
            holder.itemView.setOnClickListener(null)

            // With no items, the five starting placeholders never trigger the listener; only the
            // single trailing row does.
            if (canLoadMore) {
                // the last position, user will see this.

                if (items.isNotEmpty()) {
                    listener.scrollToLastItem()
                }
            }

        }
    }

    inner class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class DealViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * A null deal leaves the row's views as they were.
         */
        @SuppressLint("SetTextI18n")
        fun bind(item: Deal?) {
            item?.let {
                bindName(it)
                bindPoints(it)
                bindClaimedPoints(it)
                bindFrequency(it)
                bindExpirationDate(it)
                bindImage(it)
            }
        }

        private fun bindName(item: Deal) {
            itemView.nameText.text = item.name

        }

        private fun bindPoints(item: Deal) {

            // A missing amount counts as 0. The same number picks the plural form and fills the
            // text.
            val pointCount = item.claimPointAmount ?: 0
            itemView.pointsText.text = itemView.context.resources.getQuantityString(
                R.plurals.point_count, pointCount, pointCount
            )
        }


        private fun bindClaimedPoints(item: Deal) {
            val claimedPoints = item.totalClaimed ?: 0
            itemView.claimedText.text = claimedPoints.toString()
        }

        private fun bindFrequency(item: Deal) {
            val frequency = Deal.frequency(itemView.context, item.frequency ?: "")
            itemView.frequencyText.text = frequency
        }

        private fun bindExpirationDate(item: Deal) {
            // A claimable-again date wins and switches the label to the claim text. Otherwise the
            // row shows the end date, or "NA" when there is none.
            if (item.claimData != null && item.claimData!!.claimable_again_at != null) {
                itemView.expirationDateLabel.text = itemView.context.getString(R.string.claim_at_date)
                itemView.expirationDateText.text = Utils.parseFormatDateClaimBeta(item.claimData!!.claimable_again_at!!)
            }
            else{
                itemView.expirationDateLabel.text = itemView.context.getString(R.string.expiration_date)
                if(item.endDate != null){
                    itemView.expirationDateText.text = Utils.parseFormatDateClaim(item.endDate)
                }else{
                    itemView.expirationDateText.text = "NA"
                }
            }


        }

        private fun bindImage(item: Deal) {
            // Only the first image is shown. The cover is hidden when there are no images or when
            // getFullUrl returns null.
            val firstImage = item.images?.firstOrNull()
            if (firstImage != null) {
                val fileUrlProvider = FileUrlProvider.getInstance()
                // Visibility is set back to VISIBLE because a reused row may have been hidden by
                // an earlier bind.
                fileUrlProvider.getFullUrl(firstImage)?.let { imageUrl ->
                    itemView.dealCoverImage.visibility = View.VISIBLE
                    Glide.with(itemView)
                        .load(imageUrl)
                        .custom()
                        .into(itemView.dealCoverImage)
                } ?: run {
                    itemView.dealCoverImage.visibility = View.GONE
                }
            } else {
                itemView.dealCoverImage.visibility = View.GONE
            }
        }

    }
}
