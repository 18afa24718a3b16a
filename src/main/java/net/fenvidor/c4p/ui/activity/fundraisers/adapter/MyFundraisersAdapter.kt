/*
 * Binds a list of fundraisers into a RecyclerView and adds placeholder rows after the real items.
 * getItemCount adds two placeholders when the list is empty, one while canLoadMore is true, and
 * none otherwise. getItemViewType treats every position at or past items.size as a loading row, so
 * both methods rely on the same items.size boundary. onBindViewHolder fills real rows through
 * FundHolder.bindFund and tells the listener when the last real item is bound. Status text and
 * colors come from getStatusName and getColor.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView

import kotlinx.android.synthetic.main.item_my_fundraiser.view.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.data.remote.service.FileUrlProvider
import net.fenvidor.c4p.ui.fragment.fundraisers.adapter.FundraisersType

/**
 * The list is held as given and read on every count, view-type and bind call, so its size must not
 * change without a matching notify call.
 */
class MyFundraisersAdapter(private val items: List<Fundraiser>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Item rows use 0 and loading rows use 1; onCreateViewHolder and getItemViewType must compare
     * against these same values.
     */
    private  var VIEW_TYPE_ITEM: Int = 0
    private  val VIEW_TYPE_LOADING: Int = 1

    private var isLoaderVisible: Boolean = false
    /**
     * The initial value is overwritten on every getItemCount call, so it only holds the count from
     * the latest call.
     */
    private var loadingCount = 2
    /**
     * Read in getItemCount, so changing it changes the row count; the caller has to notify the
     * adapter afterwards.
     */
    var canLoadMore: Boolean = true

    var listener: MyFundraisersAdapterListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_ITEM) {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_my_fundraiser, parent, false)
            return FundHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_place_holder_my_fundraiser, parent, false)
            return LoadingViewHolder(v)
        }
    }

    /**
     * itemCount - 1 is the last row, which is the trailing loader while canLoadMore is true; for
     * example, 5 items plus a loader rebinds position 5.
     */
    fun showLoading(loading: Boolean, needUpdate: Boolean) {
        isLoaderVisible = loading
        if (needUpdate) {
            notifyItemChanged(itemCount - 1)
        }
    }

    override fun getItemCount(): Int {
        // Two placeholders while empty, one trailing loader while more pages can load
        loadingCount = when {
            // Example: 0 items gives 2 rows, 10 items with canLoadMore gives 11, and 10 items
            // without it gives 10.
            items.isEmpty() -> 2
            canLoadMore -> 1
            else -> 0
        }
        return items.size + loadingCount
    }



    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FundHolder)
            holder.bindFund(items[position])
        else if (holder is LoadingViewHolder) {
            holder.showLoading()
        }

        // With 10 items this fires when position 9 is bound, and again on every rebind of that
        // row; for an empty list items.size - 1 is -1, so it never fires.
        if(position == items.size-1){
            listener?.fundraisersAdapterScrollToLastItem()
        }
    }

    inner class FundHolder(v: View) : RecyclerView.ViewHolder(v) {


        @SuppressLint("SetTextI18n")
        fun bindFund(fund: Fundraiser) {
            // A missing cap image passes an empty id; a null URL hides the whole image card
            // instead of loading it.
            val imageUrl = FileUrlProvider.getInstance()
                .getFullUrl(fund.capImage?.id ?: "")
            if (imageUrl == null) {
                itemView.findViewById<MaterialCardView>(R.id.groupImage).visibility = View.GONE
            } else {
                itemView.findViewById<MaterialCardView>(R.id.groupImage).visibility = View.VISIBLE
                Glide.with(itemView.context).load(imageUrl).centerCrop()
                    .custom()
                    .into(itemView.ivMyFundraisers)
            }
            itemView.tvDes.text = fund.name ?: ""
            fund.statistic?.let {
                if (it.share != null) {
                    if (it.share != 0) {
                        itemView.tvShare.text = "${fund.statistic?.share} shares"
                    }

                }
            }


            itemView.tvRaiseAmount.text =
                Utils.formatNumber(fund.statistic?.raisedAmount ?: 0.0)
            itemView.tvDonationGoal.text = Utils.formatNumber(fund.donationGoal)
            itemView.tvAverage.text = Utils.formatNumber(fund.averageDonation)
            val categories = fund.categories
            // joinToString uses ", " by default, so categories A and B give "A, B"; null
            // categories give an empty string, which later hides the view.
            val nameCategories =
                categories?.map { it.name }?.joinToString { it.toString() } ?: ""
            itemView.myFundraisersCategory.text =
                if (nameCategories.isNotEmpty()) nameCategories else ""


            // A null status becomes an empty string, which keeps its name and falls to the default
            // color in getColor.
            itemView.tvStatusMyFundraisers.text = getStatusName(fund.status ?: "")
            itemView.tvStatusMyFundraisers.setTextColor(getColor(fund.status ?: ""))
            itemView.ivStatus.setColorFilter(getColor(fund.status ?: ""))


            itemView.tvMyFundraiserAddress.text = fund.address
            itemView.tvTitle.text = fund.type
            itemView.tvCreatedTime.text =
                Utils.getDayAgoFromTime(fund.createdAt ?: "")
            val share = fund.statistic?.share ?: "0"
            itemView.tvShare.text = "$share shares"
            // Example: raised 250 of goal 1000 gives 0.25 and progress 25; raised 1200 gives 1.2,
            // which is capped at 100.
            val percentage =
                (fund.statistic?.raisedAmount ?: 0.0) / fund.donationGoal
            if (percentage >= 1) {
                itemView.progressBar.progress = 100
            } else {
                itemView.progressBar.progress = (percentage * 100).toInt()
            }

            if (nameCategories.isEmpty()) {
                itemView.myFundraisersCategory.visibility = View.GONE
            } else {
                itemView.myFundraisersCategory.visibility = View.VISIBLE
            }

            if (fund.type == FundraisersType.INDIVIDUAL.type) {
                itemView.ivAddress.visibility = View.GONE
            } else {
                itemView.ivAddress.visibility = View.VISIBLE
            }

            itemView.lnItemContent.setOnClickListener {
                listener?.onClick(adapterPosition)
            }

            itemView.rlDonors.setOnClickListener {
                // adapterPosition below items.size keeps donor clicks limited to real fundraiser
                // rows rather than trailing placeholders.
                if (adapterPosition < items.size) {
                    listener?.onClickDonors(adapterPosition)
                }
            }
            itemView.rlParticipants.setOnClickListener {
                if (adapterPosition < items.size) {
                    listener?.onClickParticipants(adapterPosition)
                }
            }

            if (fund.type == FundraisersType.INDIVIDUAL.type && fund.type == FundraisersType.SCHOOL.type) {
                itemView.tvMyFundTitle.text = fund.name
                itemView.tvDes.visibility = View.VISIBLE
                itemView.tvDes.text = fund.description
            } else {
                //nhóm
                itemView.tvMyFundTitle.text = fund.organization
                itemView.tvDes.visibility = View.VISIBLE
                itemView.tvDes.text = fund.name
            }

            // areaServed takes priority over city and state. Both city and state non-empty give
            // "City, State", and only one present shows that one alone.
            if (!fund.areaServed.isNullOrEmpty()) {
                itemView.ivAddress.visibility = View.VISIBLE
                itemView.tvMyFundraiserAddress.text = fund.areaServed
            } else {
                itemView.ivAddress.visibility = View.GONE
                if (fund.city == null && fund.state == null) {
                    itemView.ivAddress.visibility = View.GONE
                } else if (fund.city?.isNotEmpty() == true && fund.state?.isNotEmpty() == true) {
                    itemView.ivAddress.visibility = View.VISIBLE
                    itemView.tvMyFundraiserAddress.text = "${fund.city}, ${fund.state}"
                } else {
                    itemView.ivAddress.visibility = View.VISIBLE
                    itemView.tvMyFundraiserAddress.text =
                        if (fund.city.isNullOrEmpty()) fund.state else fund.city
                }
            }

            // The individual and school blocks run last, so they override the title, description
            // and address set by the blocks above.
            if (fund.type == FundraisersType.INDIVIDUAL.type) {
                //cá nhân
                itemView.tvMyFundraiserAddress.text = ""
                itemView.tvMyFundTitle.text = fund.name //title
                itemView.tvDes.visibility = View.GONE
            }

            // Shows the district, school and group joined with " - "; a null field prints as
            // "null" through string templates.
            if (fund.type == FundraisersType.SCHOOL.type) {
                itemView.tvMyFundTitle.text = fund.name //title
                itemView.tvDes.visibility = View.VISIBLE
                itemView.tvDes.text =
                    "${fund.schoolDistrict} - ${fund.schoolName} - ${fund.groupName}"
            }
        }
    }

    /**
     * Unknown statuses fall to the final default color. The same color is applied to both the
     * status text and the status icon.
     */
    fun getColor(status: String): Int {
        return when (status) {
            "LIVE" -> Color.parseColor("#54E1B7")
            "PENDING" -> Color.parseColor("#FBB605")
            "COMPLETED" -> Color.parseColor("#19B2CD")
            "EXPIRED" -> Color.parseColor("#F44141")
            "COMING" -> Color.parseColor("#FBB605")
            "REJECTED" -> Color.parseColor("#F44141")
            "DISABLED" -> Color.parseColor("#F44141")
            "DRAFT" -> Color.parseColor("#CACACA")
            else -> Color.parseColor("#333333")
        }
    }

    /**
     * Only PENDING is renamed; every other status is shown exactly as received.
     */
    fun getStatusName(name: String): String {
        return if (name == "PENDING") {
            "PENDING APPROVAL"
        } else {
            name
        }
    }

    /**
     * Example: with 3 items, positions 3 and above return the loading type and get a placeholder
     * layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position >= items.size) VIEW_TYPE_LOADING else VIEW_TYPE_ITEM
    }

    /**
     * Clearing the click listener means placeholder rows do not respond to taps.
     */
    private class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener(null)
        }

        fun showLoading() {}
    }

}
