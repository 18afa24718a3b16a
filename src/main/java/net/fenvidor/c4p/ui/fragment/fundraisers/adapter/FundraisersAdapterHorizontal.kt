/*
 * Feeds a horizontal RecyclerView with fundraiser cards followed by placeholder rows. getItemCount
 * adds two placeholders for an empty list, one while canLoadMore is true, and none otherwise.
 * getItemViewType marks every position past the real items as a placeholder, and
 * onCreateViewHolder inflates those from a separate layout. Binding a card fills it through
 * FundHolder.bindFund and sends taps to the listener. Binding the last real item also fires the
 * listener's scroll-to-last-item callback, and showLoading stores a flag that placeholders receive
 * when they are bound.
 */
package net.fenvidor.c4p.ui.fragment.fundraisers.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.data.remote.service.FileUrlProvider

class FundraisersAdapterHorizontal(private val items: MutableList<Fundraiser>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var funraisersSearchList: MutableList<Fundraiser>? = null
    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1
    var listener: FundraisersAdapterHorizontalListener? = null
    /**
     * Read on every getItemCount call, so changing it changes the count and whether a trailing
     * placeholder exists.
     */
    var canLoadMore: Boolean = true
    /**
     * The initial value is never used, because getItemCount recomputes this before returning.
     */
    private var loadingCount = 2
    /**
     * Set by showLoading and handed to each placeholder in onBindViewHolder.
     */
    private var isLoaderVisible = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view type comes from getItemViewType, so positions at or past items.size get the
        // placeholder layout.
        val viewHolder: RecyclerView.ViewHolder? = if (viewType == VIEW_TYPE_ITEM) {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_fundraiser_horizontal, parent, false)
            FundHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_placeholder_fundraiser_horizontal, parent, false)
            LoadingViewHolder(v)

        }
        return viewHolder!!
    }

    /**
     * With needUpdate false the flag only takes effect the next time a placeholder is bound. With
     * true, the last position is rebound, and that is a placeholder whenever getItemCount added
     * one.
     */
    fun showLoading(loading: Boolean, needUpdate: Boolean) {
        isLoaderVisible = loading
        if (needUpdate) notifyItemChanged(itemCount - 1)
    }

    override fun getItemCount(): Int {
        // Two placeholders while the list is empty, one while more items can be loaded
        loadingCount =
            if (items.isEmpty())
                2
            else if (canLoadMore)
                1
            else 0
        return items.size + loadingCount
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FundHolder) {
            holder.bindFund(items[position])
            holder.itemView.setOnClickListener {
                // The index is looked up when the tap happens, using the position captured at bind
                // time.
                listener?.fundraisersOnClickItem(items[position])
            }
        } else if (holder is LoadingViewHolder) {
            holder.showLoading(isLoaderVisible)
            holder.itemView.setOnClickListener { }
        }
        // With an empty list items.size - 1 is -1, so this fires only once there is at least one
        // real item and the last one is bound.
        if (position == items.size - 1)
            listener?.fundraisersAdapterHorizontalScrollToLastItem()
    }

    override fun getItemViewType(position: Int): Int {
        // Example: with 3 items, positions 0 to 2 are cards and position 3 onward are
        // placeholders.
        return if (position >= items.size) {
            VIEW_TYPE_LOADING
        } else {
            VIEW_TYPE_ITEM
        }
    }

    class FundHolder(v: View) : RecyclerView.ViewHolder(v),
        View.OnClickListener {
        init {
            // onBindViewHolder later sets its own click listener on the same itemView, and that
            // replaces this one.
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {
        }

        /**
         * Blocks below write the same views more than once, so later type checks decide the final
         * title, subtitle and location.
         */
        fun bindFund(fund: Fundraiser) =
            with(itemView) {
                Glide.with(context)
                    .load(
                        FileUrlProvider.instance.getFullUrl(
                            fund.capImage?.id ?: ""
                        )
                    )
                    .centerCrop()
                    .custom()
                    .into(findViewById<ImageView>(R.id.ivImage))
                findViewById<TextView>(R.id.tvTitle).text = fund.type
                findViewById<TextView>(R.id.tvTitleFundraiser).text = fund.name
                findViewById<TextView>(R.id.tvLocation).text = fund.address

                findViewById<TextView>(R.id.tvRaiseAmount).text =
                    Utils.formatNumber(fund.statistic?.raisedAmount ?: 0.0)

                findViewById<TextView>(R.id.tvDonationGoal).text =
                    Utils.formatNumber(fund.donationGoal)

                findViewById<TextView>(R.id.tvDonorAmount).text = fund.statistic?.donation.toString()

                findViewById<TextView>(R.id.tvParticipantAmount).text =
                    fund.statistic?.participant.toString()

                findViewById<TextView>(R.id.tvShareAmount).text =
                    fund.statistic?.share.toString()

                val percentage =
                    (fund.statistic?.raisedAmount ?: 0.0) / (fund.donationGoal)
                if (percentage >= 1) {
                    findViewById<ProgressBar>(R.id.progressBar).progress = 100
                } else {
                    findViewById<ProgressBar>(R.id.progressBar).progress =
                        (percentage * 100).toInt()
                }


                if (fund.type == FundraisersType.INDIVIDUAL.type && fund.type == FundraisersType.SCHOOL.type) {
                    findViewById<TextView>(R.id.tvTitleFundraiser).text = fund.name
                } else {
                    // Title shows the organization and subtitle shows the name; the INDIVIDUAL and
                    // SCHOOL blocks below overwrite these.
                    findViewById<TextView>(R.id.tvTitleFundraiser).text = fund.organization
                    findViewById<TextView>(R.id.tvSubTitleFundraiser).text = fund.name
                }
                // areaServed takes priority over city and state. Otherwise both give "City, State"
                // and either one alone is shown by itself.
                if (!fund.areaServed.isNullOrEmpty()) {
                    findViewById<ImageView>(R.id.ivLocation).apply {
                        this.visibility = View.VISIBLE
                    }
                    findViewById<TextView>(R.id.tvLocation).text = fund.areaServed
                } else {
                    findViewById<ImageView>(R.id.ivLocation).visibility = View.GONE
                    if (fund.city == null && fund.state == null) {
                        findViewById<ImageView>(R.id.ivLocation).visibility = View.GONE
                    } else if (!fund.city.isNullOrEmpty() && !fund.state.isNullOrEmpty()) {
                        findViewById<ImageView>(R.id.ivLocation).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvLocation).text =
                            "${fund.city}, ${fund.state}"
                    } else {
                        findViewById<ImageView>(R.id.ivLocation).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvLocation).text =
                            if (!fund.city.isNullOrEmpty()) fund.city else fund.state
                    }
                }
                // Individual fundraisers show only the name, with location and subtitle cleared.
                if (fund.type == FundraisersType.INDIVIDUAL.type) {
                    findViewById<TextView>(R.id.tvLocation).text = ""
                    findViewById<TextView>(R.id.tvTitleFundraiser).text = fund.name
                    findViewById<TextView>(R.id.tvSubTitleFundraiser).text = ""
                }

                if (fund.type == FundraisersType.SCHOOL.type) {
                    findViewById<TextView>(R.id.tvTitleFundraiser).text = fund.name
                    // Example: district D, school S and group G produce "D - S - G".
                    findViewById<TextView>(R.id.tvSubTitleFundraiser).text =
                        "${fund.schoolDistrict} - ${fund.schoolName} - ${fund.groupName}"
                }
                if (fund.type == FundraisersType.INDIVIDUAL.type) {
                    findViewById<ImageView>(R.id.ivLocation).visibility = View.GONE
                    findViewById<TextView>(R.id.tvLocation).visibility = View.GONE
                } else {
                    // For every non-individual type this re-shows the location icon, even when the
                    // branches above hid it.
                    findViewById<ImageView>(R.id.ivLocation).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvLocation).visibility = View.VISIBLE
                }
            }
    }

    /**
     * Placeholder row; showLoading receives isLoaderVisible on each bind.
     */
    private class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun showLoading(loading: Boolean) {

        }
    }
}
