/*
 * Shows a fundraiser's donations as rows, plus one placeholder row at the end while canLoadMore is
 * true. getItemCount and getItemViewType both read dataDonations and canLoadMore, so positions
 * below the item count map to donation rows and the one extra position maps to the placeholder.
 * Binding the last real row of a list with more than nine items calls listener.scrollToLastItem,
 * and the caller is expected to answer through addDataDonation. setListImages, setDataDonation and
 * addDataDonation change the shared state and then call notifyDataSetChanged; the plain setters do
 * not redraw the list.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import de.hdodenhof.circleimageview.CircleImageView
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.remote.model.response.DonateData
import net.fenvidor.c4p.data.remote.model.response.DonationsResponse

/**
 * Lists the donations of a fundraiser and forwards item clicks to a [ListenerAdapter].
 * A trailing loading item is shown while more donations can be loaded.
 */
class DonorAdapter(
    private  var listImage: HashMap<String, String>,
    private  var dataDonations: DonationsResponse?,
    private var listener: ListenerAdapter?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Returned for real donation rows and checked in onCreateViewHolder; every other view type
     * inflates the placeholder.
     */
    private var VIEW_TYPE_ITEM = 0
    /**
     * Passed to LoadingViewHolder.showLoading each time the placeholder row is bound.
     */
    private var isLoaderVisible: Boolean = false
    private val VIEW_TYPE_LOADING = 1
    /**
     * Recomputed in getItemCount as 1 when canLoadMore is true and 0 otherwise; that is the size
     * of the trailing placeholder slot.
     */
    private var  loadingCount: Int = 1
    private  var  canLoadMore: Boolean = true

    fun getListImage(): HashMap<String, String> {
        return listImage
    }

    fun setListImage(listImage: HashMap<String, String>) {
        this.listImage = listImage
    }

    fun getDataDonations(): DonationsResponse? {
        return dataDonations
    }

    /**
     * Replaces the data without notifyDataSetChanged, so the RecyclerView shows stale rows until
     * something else calls notify.
     */
    fun setDataDonations(dataDonations: DonationsResponse?) {
        this.dataDonations = dataDonations
    }

    fun getListener(): ListenerAdapter? {
        return listener
    }

    fun setListener(listener: ListenerAdapter?) {
        this.listener = listener
    }

    fun getCanLoadMore(): Boolean {
        return canLoadMore
    }

    /**
     * Changes the item count but does not notify, so the view keeps or loses the placeholder only
     * on the next refresh.
     */
    fun setCanLoadMore(canLoadMore: Boolean) {
        this.canLoadMore = canLoadMore
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // The !! on dataDonations cannot fail here, because getItemCount returns 0 when it is null
        // and no row is then bound.
        when (holder) {
            is DonorHolder ->
                if(dataDonations!!.data != null && dataDonations!!.data!!.items != null && dataDonations!!.data!!.items!!.size > 0) {
                    holder.bindFund(
                        dataDonations!!.data!!.items!![position],
                        listImage
                    )
                    // The lambda captures the position at bind time, so a row that moves without
                    // being rebound reports its old index.
                    holder.itemView.setOnClickListener{
                      getListener()?.onClickItem(position)
                    }
                }
            is LoadingViewHolder -> {
                holder.showLoading(isLoaderVisible)
                holder.itemView.setOnClickListener(null)
            }
        }
        // For example, with 10 items and canLoadMore true, binding position 9 calls
        // scrollToLastItem. With 9 or fewer items this never fires. It fires again each time that
        // row is rebound.
        if(dataDonations!!.data != null &&  dataDonations!!.data!!.items != null &&  dataDonations!!.data!!.items!!.size > 9 ){
            if (position == dataDonations!!.data!!.items!!.size - 1 && canLoadMore) {
                listener?.scrollToLastItem()
            }
        }
    }

    override fun getItemCount(): Int {
        // For example, 15 items with canLoadMore true gives 16 rows, the last one the placeholder;
        // with canLoadMore false it gives 15.
        if(dataDonations != null && dataDonations!!.data != null && dataDonations!!.data!!.items != null) {
            loadingCount = if (canLoadMore) 1 else 0
            return dataDonations!!.data!!.items!!.size + loadingCount
        }
        return 0
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if(viewType == VIEW_TYPE_ITEM){
            val view: View =
                LayoutInflater.from(parent.context).inflate(R.layout.item_donor, parent, false)
            holder = DonorHolder(view)
        } else {
            val view: View =
                LayoutInflater.from(parent.context).inflate(R.layout.item_placeholder_donor, parent, false)
            holder = LoadingViewHolder(view)
        }
        return holder
    }


    /**
     * Merges into the existing map, so a photo id that is already present gets the new URL. Every
     * row is then redrawn so avatars can appear.
     */
    fun setListImages(_listImage: HashMap<String, String>) {
        listImage.putAll(_listImage)
        notifyDataSetChanged()
    }

    /**
     * A null response keeps the current list, but the new canLoadMore still takes effect, so the
     * placeholder row can disappear.
     */
    fun setDataDonation(_dataDonations: DonationsResponse?, _canLoadMore: Boolean) {
        canLoadMore = _canLoadMore
        if(_dataDonations != null){
            dataDonations = _dataDonations
        }
        notifyDataSetChanged()
    }

    /**
     * Appends to the existing items list in place. dataDonations, its data and its items must
     * already be non-null, or the !! throws. A null or empty response only updates canLoadMore.
     */
    fun addDataDonation(_dataDonations: DonationsResponse?, _canLoadMore: Boolean) {
        canLoadMore = _canLoadMore
        if(_dataDonations != null && _dataDonations.data != null && _dataDonations.data!!.items != null) {
            dataDonations!!.data!!.items!!.addAll(_dataDonations.data!!.items!!)
        }
        notifyDataSetChanged()
    }

    class DonorHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindFund(
            donation: DonateData,
            listImageDonor: HashMap<String, String>
        ) {
            // Only an explicit true shows the donor's name. Null or false falls to the anonymous
            // branch, which also resets the avatar.
            if (donation.public_info != null && donation.public_info!!) {
                Utils.makeTextBoldAndColor(
                    itemView.context,
                    donation.donor!!.fullName, "${donation.donor!!.fullName} donated ${Utils.formatNumber(donation.amount ?: 0.0)} and earned ${donation.point.toInt()} points",
                    itemView.findViewById<TextView>(R.id.tvName)
                )
                // A Glide load happens only when the donor has a photo_id and listImage holds a
                // URL for it; otherwise the default avatar is set.
                if (!donation.donor!!.photo_id.isNullOrEmpty() && listImageDonor[donation.donor!!.photo_id] != null) {
                    Glide.with(itemView.context).load(listImageDonor[donation.donor!!.photo_id])
                        .apply(RequestOptions.circleCropTransform().priority(Priority.HIGH))
                        .custom()
                        .into(itemView.findViewById<CircleImageView>(R.id.ivAvatar))
                } else {
                    itemView.findViewById<CircleImageView>(R.id.ivAvatar)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                itemView.context,
                                R.drawable.ic_avatar_default
                            )
                        )
                }
            } else {
                Utils.makeTextBoldAndColor(
                    itemView.context,
                    itemView.context.getString(R.string.name_anonymous),
                    "${itemView.context.getString(R.string.name_anonymous)} donated ${Utils.formatNumber(donation.amount ?: 0.0)} and earned ${donation.point.toInt()} points",
                    itemView.findViewById<TextView>(R.id.tvName)
                )
                itemView.findViewById<CircleImageView>(R.id.ivAvatar)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            itemView.context,
                            R.drawable.ic_avatar_default
                        )
                    )
            }

            // Shows the donation's creation time as formatted by Utils.parseFormatDate2.
            itemView.findViewById<TextView>(R.id.tvDay).text = Utils.parseFormatDate2(donation.created_at)

            // Both status strips are set on every bind, because recycled views keep the visibility
            // from their previous row. FAILED shows the error strip, PENDING shows the pending
            // strip, and any other value or null hides both.
            if(donation.status != null && donation.status == "FAILED"){
                itemView.findViewById<LinearLayout>(R.id.lnError).visibility = View.VISIBLE
                itemView.findViewById<LinearLayout>(R.id.lnPending).visibility = View.GONE
            } else if(donation.status != null && donation.status == "PENDING"){
                itemView.findViewById<LinearLayout>(R.id.lnError).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.lnPending).visibility = View.VISIBLE
            }else {
                itemView.findViewById<LinearLayout>(R.id.lnError).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.lnPending).visibility = View.GONE
            }
        }
    }

     override fun getItemViewType(position: Int): Int {
         // When items is 5, positions 0 to 4 are donation rows and position 5 is the placeholder.
         // Missing data maps every position to the placeholder.
         if (dataDonations?.data != null && dataDonations!!.data!!.items != null){
            return if (position >= dataDonations!!.data!!.items!!.size) VIEW_TYPE_LOADING else VIEW_TYPE_ITEM
       }
         return  VIEW_TYPE_LOADING
     }

    private class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        fun showLoading(loading: Boolean) {
        }
    }

}
