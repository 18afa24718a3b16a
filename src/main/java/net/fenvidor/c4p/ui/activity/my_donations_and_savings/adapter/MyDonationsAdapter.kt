/*
 * Shows a user's donations in a RecyclerView as one header row, one row per donation, and zero to
 * two trailing placeholder rows. getItemCount and getItemViewType share one position scheme:
 * position 0 is the header, positions 1 to items.size map to items[position - 1], and any later
 * position is a placeholder. canLoadMore decides whether a trailing placeholder exists, and it
 * also decides whether binding the last row asks the listener for more data. The header shows
 * totals from the PointResponse, and each donation row shows its fundraiser, progress and payment
 * status.
 */
package net.fenvidor.c4p.ui.activity.my_donations_and_savings.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.item_my_donations.view.*
import kotlinx.android.synthetic.main.item_my_donations_header.view.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.capitalizeWords
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.response.DonateData
import net.fenvidor.c4p.data.remote.model.response.point.PointResponse
import net.fenvidor.c4p.ui.fragment.fundraisers.adapter.FundraisersType

class MyDonationsAdapter(
    private val items: List<DonateData>,
    private val points: PointResponse?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Receives the export tap from the header and the request to load more when the last row is
     * bound.
     */
    var listener: MyDonationAdapterListener? = null
    /**
     * The loading type is never matched in onCreateViewHolder; any type other than item or header
     * falls to the placeholder branch.
     */
    private val VIEW_TYPE_LOADING = 1
    private val VIEW_TYPE_HEADER = 3
    private var VIEW_TYPE_ITEM = 0
    private var isLoaderVisible = false
    /**
     * Recomputed on every getItemCount call, so its starting value has no effect.
     */
    private var loadingCount = 2
    var canLoadMore: Boolean = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        when (viewType) {
            VIEW_TYPE_ITEM -> {
                holder = PointHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_my_donations,
                        parent,
                        false
                    )
                )
            }

            VIEW_TYPE_HEADER -> {
                holder = HeaderViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_my_donations_header,
                        parent,
                        false
                    )
                )
            }

            else -> {
                holder = LoadingViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_place_holder_my_donations,
                        parent,
                        false
                    )
                )
            }
        }
        return holder
    }

    /**
     * Calls notifyItemChanged(itemCount - 1) so that only the last row is rebound, and that row is
     * a placeholder whenever loadingCount is above zero.
     */
    fun showLoading(loading: Boolean, needUpdate: Boolean) {
        isLoaderVisible = loading
        if (needUpdate)
            notifyItemChanged(itemCount - 1)
    }

    override fun getItemCount(): Int {
        // With no items there are two placeholders, with more to load there is one, and otherwise
        // none. For example, 5 items with canLoadMore gives 5 + 1 + 1 = 7 rows.
        loadingCount = if (items.isEmpty()) 2 else if (canLoadMore) 1 else 0
        return items.size + loadingCount + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is PointHolder -> {
                // Subtracts one because the header takes position 0.
                holder.bindDonation(items[position - 1])
                holder.itemView.setOnClickListener {
                }

            }

            is HeaderViewHolder -> {
                holder.bindData(points)
                // Forwards taps on the header's export area to the listener.
                holder.itemView.findViewById<LinearLayout>(R.id.lnExport).setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(view: View) {
                        listener?.exportClick()
                    }
                })
            }

            is LoadingViewHolder -> {
                holder.showLoading(isLoaderVisible)
                holder.itemView.setOnClickListener {
                }
            }
        }
        // Binding the last row while more data may exist asks the listener to fetch the next page.
        // An empty list never triggers this, even though it shows placeholders.
        if (position == itemCount - 1 && canLoadMore && items.isNotEmpty()) {
            listener?.myDonationsAdapterScrollToLastItem()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The placeholder check runs first. With 5 items, position 6 is a placeholder, 0 is the
        // header and 1 to 5 are donations. With no items, positions 1 and 2 are both placeholders.
        return if (position > items.size) {
            VIEW_TYPE_LOADING
        } else if (position == 0) {
            VIEW_TYPE_HEADER
        } else {
            VIEW_TYPE_ITEM
        }
    }

    /**
     * Fills one donation row. The title, description and status blocks run in sequence, so a later
     * block overwrites what an earlier one set.
     */
    class PointHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        init {
            v.setOnClickListener(this)
        }

        fun bindDonation(donation: DonateData) {
            itemView.tvFundType.text = donation.fundraiser?.type ?: ""
            itemView.tvFundTitle.text = donation.fundraiser?.name ?: ""
            itemView.tvDate.text = Utils.parseFormatDateFromPointDetail(donation.created_at)
            itemView.tvDonationAmount.text = donation.amount?.let {
                Utils.formatNumber(
                    it
                )
            }
            // A public donation shows the full name from the stored profile; any other value,
            // including null, shows the anonymous label.
            itemView.tvDisplayName.text = if (donation.public_info == true) {
                GlobalStorage.profile?.fullName
            } else {
                itemView.context.getString(R.string.name_anonymous)
            }
            if (donation.fundraiser?.raisedAmount == null) {
                itemView.tvRaiseAmountDonation.text = Utils.formatNumber(0.0)
                itemView.tvDonationGoalInMyDonation.text = Utils.formatNumber(0.0)
            } else {
                // The progress is the ratio of raised amount to goal. For example, 250 raised of a
                // 1000 goal gives 0.25, which becomes progress 25, while 1200 of 1000 is capped at
                // 100.
                val percent =
                    donation.fundraiser!!.raisedAmount!! / donation.fundraiser!!.donationGoal
                if (percent >= 1) {
                    itemView.progressBar.progress = 100
                } else {
                    itemView.progressBar.progress = (percent * 100).toInt()
                }
                itemView.tvRaiseAmountDonation.text =
                    Utils.formatNumber(donation.fundraiser!!.raisedAmount!!)
                itemView.tvDonationGoalInMyDonation.text =
                    Utils.formatNumber(donation.fundraiser!!.donationGoal)
            }
            // Default title and description; overridden below for individual and school fundraisers
            if (donation.fundraiser?.type == FundraisersType.INDIVIDUAL.type && donation.fundraiser?.type == FundraisersType.SCHOOL.type) {
                itemView.tvFundTitle.text = donation.fundraiser?.name
                itemView.tvDes.text = donation.fundraiser?.description
            } else {
                // For a non-individual fundraiser, the title holds the organization and the
                // description holds the fundraiser name, until the school block below replaces
                // both.
                itemView.tvFundTitle.text = donation.fundraiser?.organization
                itemView.tvDes.text = donation.fundraiser?.name
            }
            // Individual fundraisers show only their name, so the description view is hidden.
            // Every other type makes it visible again, which matters because holders are recycled.
            if (donation.fundraiser?.type == FundraisersType.INDIVIDUAL.type) {
                itemView.tvFundTitle.text = donation.fundraiser?.name
                itemView.tvDes.visibility = View.GONE
            } else {
                itemView.tvDes.visibility = View.VISIBLE
            }

            // For schools, the description joins district, school and group with " - ".
            if (donation.fundraiser?.type == FundraisersType.SCHOOL.type) {
                itemView.tvFundTitle.text = donation.fundraiser?.name
                itemView.tvDes.text =
                    donation.fundraiser?.schoolDistrict + " - " + donation.fundraiser?.schoolName + " - " + donation.fundraiser?.groupName
            }
            // A null status also counts as not succeeded, so the status area shows with empty text
            // and the non-pending color.
            if (donation.status != "SUCCEEDED") {
                itemView.lnStatus.visibility = View.VISIBLE
                // The status is lowercased before capitalizeWords is applied to it.
                itemView.tvStatus.text = donation.status?.toLowerCase()?.capitalizeWords() ?: ""
                if (donation.status == "PENDING") {
                    itemView.tvStatus.setTextColor(Color.parseColor("#EAEDF0"))
                } else {
                    itemView.tvStatus.setTextColor(Color.parseColor("#D74018"))
                }
            } else {
                itemView.lnStatus.visibility = View.GONE
            }
        }

        override fun onClick(v: View) {

        }
    }

    private class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun showLoading(loading: Boolean) {

        }
    }

    /**
     * Shows the total donated, which defaults to 0.0 when absent, and the filtered points
     * truncated to an Int.
     */
    private class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindData(points: PointResponse?) {
            itemView.tvTotalAmountDonated.text =
                Utils.formatNumber(points?.data?.donated ?: 0.0).toString()
            itemView.tvTotalPointsEarned.text =
                (points?.data?.filteredPoint?.toInt()).toString()
        }
    }
}
