/*
 * Shows favorited fundraisers in a RecyclerView and adds placeholder rows after them, one while
 * more can load or five while the list is empty. The row count and the view type both come from
 * the size of the items list and from canLoadMore. Positions below the item count are fundraiser
 * rows, and every later position is a placeholder. Binding the last real item asks the listener
 * for more data, and taps on a row or its like icon reach the listener as positions. The two
 * delete methods shrink the list and report when it becomes empty.
 */
package net.fenvidor.c4p.ui.fragment.favorites.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import kotlinx.android.synthetic.main.item_fundraiser_in_favorites.view.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.data.remote.service.FileUrlProvider
import net.fenvidor.c4p.ui.fragment.fundraisers.adapter.FundraisersType

/**
 * The list is kept by reference and changed in place, so whoever passed it in sees every removal.
 */
class FundraisersInFavoritesAdapter(private val items: MutableList<Fundraiser>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The view type is compared only with this value, so any other code gets the placeholder
     * layout.
     */
    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1
    var listener: FundraisersInFavoritesListener? = null
    /**
     * getItemCount sets this to 1, 0 or 5 on each call before reading it.
     */
    private var loadingCount = 2
    /**
     * When this is false, the single trailing placeholder row after the items is dropped.
     */
    var canLoadMore = true

    fun setUpListener(mListener: FundraisersInFavoritesListener) {
        listener = mListener
    }

    /**
     * Animates only the removed row while items remain. Once the last item is gone, the whole list
     * is redrawn, the listener is told and the five placeholders come back.
     */
    fun deleteFundraiser(position: Int) {
        items.removeAt(position)
        if (items.isEmpty()) {
            this.notifyDataSetChanged()
            listener?.onNoItems()
        } else {
            this.notifyItemRemoved(position)
        }
    }

    /**
     * This removes by equality rather than position and always redraws the whole list, even when
     * the fundraiser was not present.
     */
    fun deleteFundraiserItem(fundraiser: Fundraiser) {
        items.remove(fundraiser)
        notifyDataSetChanged()
        if (items.isEmpty()) {
            listener?.onNoItems()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_ITEM) {
            FundHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_fundraiser_in_favorites, parent, false))
        } else {
            LoadingViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_place_holder_fundraiser_in_favorites, parent, false))
        }
    }

    /**
     * With 3 items and canLoadMore true, this gives 4 rows and position 3 is a placeholder; with
     * canLoadMore false it gives 3; with no items it gives 5 placeholders.
     */
    override fun getItemCount() = if (items.isNotEmpty())
        if (canLoadMore) {
            loadingCount = 1
            items.size + loadingCount
        } else {
            loadingCount = 0
            items.size + loadingCount
        }
    else {
        loadingCount = 5
        items.size + loadingCount
    }.also {
        if (it == 0)
            listener?.onNoItems()
    }

    /**
     * Placeholder holders are not bound. With 10 items, binding position 9 asks for more data;
     * with an empty list the target is -1, so this never fires.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FundHolder) {
            holder.bindFund(fund = items[position])
        }
        if (position == items.size - 1) {
            listener?.fundraisersAdapterScrollToLastItem()
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position >= items.size) {
            VIEW_TYPE_LOADING
        } else {
            VIEW_TYPE_ITEM
        }
    }

    /**
     * The click listeners are attached once, and adapterPosition is read at click time, so the
     * position reflects removals made after binding.
     */
    inner class FundHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        init {
            v.setOnClickListener(this)
            v.findViewById<LinearLayout>(R.id.cvFavorite).setOnClickListener {
                listener?.onLikeIconClicked(adapterPosition)
            }
            v.findViewById<LinearLayout>(R.id.lnMyFundraisersItem).setOnClickListener {
                listener?.onItemCliked(adapterPosition)
            }
        }

        fun bindFund(fund: Fundraiser) {
            // The cover image is loaded from the capImage id, or from an empty id when there is no
            // cover image, before any text is set.
            Glide.with(itemView.context).load(FileUrlProvider.getInstance().getFullUrl(fund.capImage?.id ?: "")).centerCrop().custom()
                    .into(itemView.ivFundInFavorites)

            // Set values...
            itemView.tvTitle.text = fund.type
            // A missing statistic shows the raised amount as 0.
            itemView.tvRaiseAmount.text = Utils.formatNumber(fund.statistic?.raisedAmount ?: 0.0)
            itemView.tvDonationGoal.text = Utils.formatNumber(fund.donationGoal)
            itemView.tvDonorAmount.text = fund.statistic?.donation.toString()
            itemView.tvParticipantAmount.text = fund.statistic?.participant.toString()
            itemView.tvShareAmount.text = fund.statistic?.share.toString()

            // for the fundraiser's title and subtitle
            val showOrganizationInTitle = fund.type != FundraisersType.INDIVIDUAL.type
            // These defaults are chosen first, and the type checks at the end may override them.
            when {
                //Show organization in titleView: if the type of the fundraiser is not "INDIVIDUAL"
                showOrganizationInTitle -> {
                    itemView.tvTitleFundraiserFavorite.text = fund.organization
                    itemView.tvSubTitleFundraiserFavorite.text = fund.name
                }
                //Show the name in title view and the description in subtitle view
                //when the type matches both "INDIVIDUAL" and "SCHOOL"
                fund.type == FundraisersType.SCHOOL.type -> {
                    itemView.tvTitleFundraiserFavorite.text = fund.name
                    itemView.tvSubTitleFundraiserFavorite.text = fund.description
                }

                else -> {
                    itemView.tvTitleFundraiserFavorite.text = fund.organization
                    itemView.tvSubTitleFundraiserFavorite.text = fund.name
                }
            }

            when {
                //If there is a value in the "areaServed" field use it.
                !fund.areaServed.isNullOrEmpty() -> {
                    itemView.ivLocation.visibility = View.VISIBLE
                    itemView.tvLocation.text = fund.areaServed
                }
                //If the "areaServed" WASN'T defined, then pick up the city and the State:
                else -> {
                    // With city "A" and state "B" this shows "A, B". If only one of them is
                    // non-empty, it shows alone. If both are null, the pin stays hidden.
                    itemView.ivLocation.visibility = View.GONE
                    when {

                        fund.city == null && fund.state == null -> {
                            itemView.ivLocation.visibility = View.GONE
                        }
                        !fund.city.isNullOrEmpty() && !fund.state.isNullOrEmpty() -> {
                            itemView.ivLocation.visibility = View.VISIBLE
                            itemView.tvLocation.text = fund.city + ", " + fund.state
                        }
                        else -> {
                            itemView.ivLocation.visibility = View.VISIBLE
                            itemView.tvLocation.text =
                                if (!fund.city.isNullOrEmpty()) fund.city else fund.state

                        }
                    }
                }
            }

            // Values that overwrite the others
            if (fund.type == FundraisersType.INDIVIDUAL.type) {
                // This runs after the general rules, so INDIVIDUAL rows never show a location and
                // use only the name as the title.
                itemView.tvLocation.text = ""
                itemView.ivLocation.visibility = View.GONE
                itemView.tvTitleFundraiserFavorite.text = fund.name
                itemView.tvSubTitleFundraiserFavorite.text = ""
            }
            if (fund.type == FundraisersType.SCHOOL.type) {
                itemView.tvTitleFundraiserFavorite.text = fund.name
                // For SCHOOL rows the subtitle is replaced by district, school and group joined
                // with " - ".
                itemView.tvSubTitleFundraiserFavorite.text = fund.schoolDistrict + " - " + fund.schoolName + " - " + fund.groupName
            }
        }


        override fun onClick(v: View) {
        }
    }

    /**
     * The placeholder row's layout is shown as it is, with no data bound.
     */
    private class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
