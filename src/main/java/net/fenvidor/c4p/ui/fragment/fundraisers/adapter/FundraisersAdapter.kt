/*
 * Shows a paged list of fundraisers in a RecyclerView, with placeholder rows added after the real
 * items. getItemCount adds the placeholder rows, getItemViewType maps every position at or past
 * items.size to a placeholder, and onBindViewHolder fills fundraiser rows through
 * FundHolder.bindFund and passes clicks to the listener. Binding a row near the end asks the
 * listener to load more. The caller sets canLoadMore to false to drop the trailing placeholder
 * once no pages remain.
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

/**
 * The items list is read on every count and bind, so the rows follow whatever the list holds at
 * that moment.
 */
class FundraisersAdapter(private val items: List<Fundraiser>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Gets item clicks and the near-end signal; while null, both are dropped by the safe calls.
     */
    var listener: FundraisersAdapterListener? = null
    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1
    private var isLoaderVisible = false
    private var funraisersSearchList: MutableList<Fundraiser>? = null
    /**
     * Recomputed on every getItemCount call, so the starting value is overwritten before it is
     * read.
     */
    private var loadingCount = 2
    var canLoadMore = true

    override fun getItemCount(): Int {
        // Placeholder rows: two while the list is empty, one while more pages can load
        loadingCount = if (items.isEmpty()) {
            2
        } else {
            if (canLoadMore) 1 else 0
        }
        // With 10 items this returns 11 while canLoadMore is true and 10 once it is false; an
        // empty list gives 2 rows whatever canLoadMore is.
        return items.size + loadingCount
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_ITEM) {
            FundHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_fundraiser, parent, false)
            )
        } else {
            LoadingViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_placeholder_fundraiser, parent, false)
            )
        }
    }

    /**
     * Stores the flag that placeholder rows read when bound; with needUpdate it rebinds only the
     * last position, which is a placeholder only while one is shown.
     */
    fun showLoading(loading: Boolean, needUpdate: Boolean) {
        isLoaderVisible = loading
        if (needUpdate)
            notifyItemChanged(itemCount - 1)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is FundHolder -> {
                holder.bindFund(items[position])
                // Replaces the listener FundHolder set on itself in init and reports the item at
                // the position bound here.
                holder.itemView.setOnClickListener {
                    listener?.fundraisersOnClickItem(items[position])
                }
            }
            is LoadingViewHolder -> {
                holder.showLoading(isLoaderVisible)
                // Gives placeholder rows a click handler that does nothing.
                holder.itemView.setOnClickListener { }
            }
        }
        // Fires when the second-to-last fundraiser binds: with 20 items, at position 18. With one
        // item or none the target is negative and never matches. It fires again each time that row
        // is rebound, so the listener can be called more than once per page.
        if (position == items.size - 2) {
            listener?.fundraisersAdapterScrollToLastItem()
        }
    }

    /**
     * Placeholders come only after the fundraisers, which matches the rows getItemCount adds at
     * the end.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position >= items.size) {
            VIEW_TYPE_LOADING
        } else {
            VIEW_TYPE_ITEM
        }
    }

   /**
    * Looks up each view with findViewById on every bind rather than caching the views.
    */
   class FundHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        override fun onClick(v: View) {
        }

        init {
            v.setOnClickListener(this)
        }


       fun bindFund(fund: Fundraiser) {

           val fullUrl = FileUrlProvider.getInstance().getFullUrl(fund.capImage?.id ?: "")

           Glide.with(itemView.context).load(fullUrl)
               .centerCrop()
               .custom()
               .into(itemView.findViewById<ImageView>(R.id.ivImage))

           itemView.findViewById<TextView>(R.id.tvTitle).text = fund.type
           itemView.findViewById<TextView>(R.id.tvTitleFundraiser).text = fund.name
           itemView.findViewById<TextView>(R.id.tvDes).text = fund.description
           itemView.findViewById<TextView>(R.id.tvLocation).text = fund.address
           itemView.findViewById<TextView>(R.id.tvRaiseAmount).text =
               Utils.formatNumber(fund.statistic?.raisedAmount ?: 0.0)
           itemView.findViewById<TextView>(R.id.tvDonationGoal).text =
               Utils.formatNumber(fund.donationGoal)
           // If statistic is null, the safe call yields null, and null.toString() in Kotlin shows
           // the text "null".
           itemView.findViewById<TextView>(R.id.tvDonorAmount).text =
               fund.statistic?.donation.toString()
           itemView.findViewById<TextView>(R.id.tvParticipantAmount).text =
               fund.statistic?.participant.toString()
           itemView.findViewById<TextView>(R.id.tvShareAmount).text =
               fund.statistic?.share.toString()
           if (fund.status == "COMPLETED")
               itemView.findViewById<TextView>(R.id.tvEnded).visibility = View.VISIBLE
           else itemView.findViewById<TextView>(R.id.tvEnded).visibility = View.GONE
           // Raised 250 of 1000 gives 0.25 and progress 25, while raised 1500 gives 1.5 and is
           // capped at 100. A goal of 0 gives Infinity, which also reaches 100, or NaN when
           // nothing is raised, which fails the check and converts to 0.
           val percentRaised = (fund.statistic?.raisedAmount ?: 0.0) / fund.donationGoal
           val mprogressBar = itemView.findViewById<ProgressBar>(R.id.progressBar)
           if (percentRaised >= 1) {
               mprogressBar.progress = 100
           } else {
               mprogressBar.progress = (100 * percentRaised).toInt()
           }

           if (fund.type == FundraisersType.INDIVIDUAL.type && fund.type == FundraisersType.SCHOOL.type) {
               itemView.findViewById<TextView>(R.id.tvTitleFundraiser).text = fund.name
               itemView.findViewById<TextView>(R.id.tvDes).text = fund.description
           } else {
               // The INDIVIDUAL and SCHOOL blocks below run last and overwrite these texts for
               // those types.
               itemView.findViewById<TextView>(R.id.tvTitleFundraiser).text = fund.organization
               itemView.findViewById<TextView>(R.id.tvDes).text = fund.name
           }
           // Location order: a non-empty areaServed first, then "city, state" when both are
           // non-empty, otherwise whichever is non-empty. For example, city "Austin" with state
           // null shows "Austin".
           val areaServed = fund.areaServed

           if (!areaServed.isNullOrEmpty()) {
               itemView.findViewById<ImageView>(R.id.ivLocation).visibility = View.VISIBLE
               itemView.findViewById<TextView>(R.id.tvLocation).text = areaServed
           } else {
               itemView.findViewById<ImageView>(R.id.ivLocation).visibility = View.GONE
               val city = fund.city
               val state = fund.state
               // When both are null the icon stays hidden and tvLocation keeps the address set
               // earlier.
               if (city == null && state == null) {
                   itemView.findViewById<ImageView>(R.id.ivLocation).visibility = View.GONE
               } else if (!city.isNullOrEmpty() && !state.isNullOrEmpty()) {
                   itemView.findViewById<ImageView>(R.id.ivLocation).visibility = View.VISIBLE
                   itemView.findViewById<TextView>(R.id.tvLocation).text = "$city, $state"
               } else {
                   itemView.findViewById<ImageView>(R.id.ivLocation).visibility = View.VISIBLE
                   itemView.findViewById<TextView>(R.id.tvLocation).text =
                       if (!city.isNullOrEmpty()) city else state
               }
           }
           // INDIVIDUAL rows end with an empty location and description, whatever was set above.
           if (fund.type == FundraisersType.INDIVIDUAL.type) {
               itemView.findViewById<TextView>(R.id.tvLocation).text = ""
               itemView.findViewById<TextView>(R.id.tvTitleFundraiser).text = fund.name
               itemView.findViewById<TextView>(R.id.tvDes).text = ""
           }

           if (fund.type == FundraisersType.SCHOOL.type) {
               itemView.findViewById<TextView>(R.id.tvTitleFundraiser).text = fund.name
               // A null district, school or group name appears as "null" through the string
               // template.
               itemView.findViewById<TextView>(R.id.tvDes).text = "${fund.schoolDistrict} - ${fund.schoolName}" +
                       " - ${fund.groupName}"
           }
       }
    }


    /**
     * Backs every position past the fundraisers with the item_placeholder_fundraiser layout.
     */
    private class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun showLoading(loading: Boolean) {
        }
    }
}
