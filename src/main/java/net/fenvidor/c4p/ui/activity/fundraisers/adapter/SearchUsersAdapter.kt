/*
 * Shows a paged list of user profiles in a RecyclerView, each row with an avatar, name, phone,
 * email and an add control, plus one loading row while more pages may come. The host gives the
 * first page through setData and later pages through addData, and both redraw the whole list with
 * notifyDataSetChanged. listImage maps photo ids to image sources and is shared by every bound
 * row, while listCampaign decides whether a row shows its add control or its added marker. Taps
 * and the end-of-page signal go back to the host through SearchUsersListener.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.item_campaign_manager.view.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.remote.model.response.Profile
import net.fenvidor.c4p.data.remote.model.response.UsersResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserCampaignManager
import net.fenvidor.c4p.data.remote.model.response.fundraisers.ManagerFundraiser

class SearchUsersAdapter(
    var listImage: HashMap<String, String>,
    var data: UsersResponse?,
    var manager: ManagerFundraiser?,
    var listCampaign: MutableList<FundraiserCampaignManager>,
    var listener: SearchUsersListener?

) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var VIEW_TYPE_ITEM = 0
    private var isLoaderVisible = false
    private val VIEW_TYPE_LOADING = 1
    /**
     * Recomputed from canLoadMore on each getItemCount call, so the trailing loading row appears
     * or disappears without separate bookkeeping.
     */
    private var loadingCount = 1
    var canLoadMore = true


    override fun getItemCount(): Int {
        if (data == null || data?.data?.items == null) return 0
        // For example, 10 items with canLoadMore true give 11 rows, with position 10 as the
        // loader, and with canLoadMore false they give 10 rows. A null response or item list gives
        // 0 rows, so no loader shows before the first page arrives.
        loadingCount = if (canLoadMore) 1 else 0
        return data?.data?.items?.size!! + loadingCount
    }


    override fun getItemViewType(position: Int): Int {
        return if (data == null || data?.data?.items == null) VIEW_TYPE_LOADING else {
            // Any position past the last item is the loading row, which matches the single extra
            // row counted in getItemCount.
            if (position >= data?.data?.items!!.size) {
                VIEW_TYPE_LOADING
            } else {
                VIEW_TYPE_ITEM
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_ITEM) {
            Holder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_campaign_manager, parent, false)
            )
        } else {
            LoadingViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_placeholder_donor, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is Holder) {
            if (data?.data?.items != null && data?.data!!.items!!.size > 0) {
                if (position == 0) {
                    // The divider is hidden only on the first row, so there is no line above the
                    // list.
                    holder.itemView.viLine.visibility = View.GONE
                } else {
                    holder.itemView.viLine.visibility = View.VISIBLE
                }
                holder.bindFund(
                    data?.data!!.items!![position]!!,
                    listImage,
                    manager,
                    listCampaign
                )
                // The click listener is set again on every bind because holders are recycled. The
                // captured position stays valid because every data change rebinds all rows through
                // notifyDataSetChanged.
                holder.itemView.lnAdd.setOnClickListener {
                    listener?.onClickItem(position, data?.data!!.items!![position]!!)
                }
            }
        } else if (holder is LoadingViewHolder) {
            holder.showLoading(isLoaderVisible)
            holder.itemView.setOnClickListener(null)
        }

        // Request the next page once the last item of a full page is bound
        if ((data!!.data?.items != null && data!!.data!!.items!!.size > 9) && position == data!!.data!!.items!!.size - 1 && canLoadMore) {
            listener?.scrollToLastItem()
        }
    }

    private class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun showLoading(loading: Boolean) {

        }
    }


    /**
     * New entries are merged into the existing map rather than replacing it, so ids loaded earlier
     * keep their sources, and an id that is already present takes the new value.
     */
    fun setListImages(_listImage: HashMap<String, String>) {
        listImage.putAll(_listImage)
        notifyDataSetChanged()
    }

    /**
     * A null argument keeps the current value, so a caller can update only some parts, but
     * canLoadMore is always replaced.
     */
    fun setData(
        _data: UsersResponse?,
        _manager: ManagerFundraiser?,
        _listCampaign: MutableList<FundraiserCampaignManager>?,
        _canLoadMore: Boolean
    ) {
        canLoadMore = _canLoadMore
        if (_data != null) {
            data = _data
        }

        if (_manager != null) {
            manager = _manager
        }

        if (_listCampaign != null) {
            listCampaign = _listCampaign
        }

        notifyDataSetChanged()
    }

    /**
     * Unlike setData, this does not notify, so rows show the new campaign list only when they are
     * next bound.
     */
    fun setDataRefeshItemCampaign(_listCampaign: MutableList<FundraiserCampaignManager>?) {
        if (_listCampaign != null) {
            listCampaign = _listCampaign
        }
    }

    /**
     * New items are appended in place to the current list. This needs an earlier setData call with
     * a response whose data and items are non-null, or the non-null assertions throw.
     */
    fun addData(_data: UsersResponse?, _canLoadMore: Boolean) {
        canLoadMore = _canLoadMore
        if (_data != null && _data?.data != null && _data?.data?.items != null) {
            data!!.data!!.items!!.addAll(_data.data.items!!)
        }
        notifyDataSetChanged()
    }


    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindFund(
            campaignManager: Profile,
            listImage: HashMap<String, String>,
            manager: ManagerFundraiser?,
            listCampaign: MutableList<FundraiserCampaignManager>
        ) {


            // The avatar loads only when the photo id is non-blank and listImage holds a source
            // for it. Otherwise the default avatar is set, which also replaces any image left over
            // from a recycled row.
            if (!campaignManager.photo?.id.isNullOrBlank() && listImage[campaignManager.photo?.id] != null) {
                Glide.with(this.itemView.context)
                    .load(listImage[campaignManager.photo?.id])
                    .apply(RequestOptions.circleCropTransform().priority(Priority.HIGH))
                    .custom()
                    .into(this.itemView.ivAvatar)
            } else {
                this.itemView.ivAvatar.setImageDrawable(
                    ContextCompat.getDrawable(
                        this.itemView.context,
                        R.drawable.ic_avatar_default
                    )
                )
            }

            this.itemView.tvName.text = campaignManager.fullName
            if (!campaignManager.phoneNumber.isNullOrBlank()) {
                this.itemView.tvPhone.visibility = View.VISIBLE
                this.itemView.tvPhone.text = Utils.formatPhoneNumber(campaignManager.phoneNumber)
            } else {
                this.itemView.tvPhone.visibility = View.GONE
            }

            if (!campaignManager.email.isNullOrBlank()) {
                this.itemView.tvEmail.visibility = View.VISIBLE
                this.itemView.tvEmail.text = campaignManager.email
            } else {
                this.itemView.tvEmail.visibility = View.GONE
            }
            // Profiles already in listCampaign show the added marker instead of the add control,
            // so the same user is not offered again.
            if (isManager(campaignManager, listCampaign)) {
                this.itemView.lnAddSuccess.visibility = View.VISIBLE
                this.itemView.lnAdd.visibility = View.GONE
            } else {
                this.itemView.lnAdd.visibility = View.VISIBLE
                this.itemView.lnAddSuccess.visibility = View.GONE
            }

            // The owner label appears only on the row whose id equals the manager's id.
            if (manager != null && campaignManager.id == manager.id) {
                this.itemView.tvOwner.visibility = View.VISIBLE
            } else {
                this.itemView.tvOwner.visibility = View.GONE
            }
        }

        /**
         * Scans the list comparing ids, and returns false for a null profile or an empty list.
         */
        private fun isManager(
            campaignManager: Profile?,
            items: MutableList<FundraiserCampaignManager>
        ): Boolean {
            for (manager in items) {
                if (campaignManager != null && campaignManager.id == manager.id) {
                    return true
                }
            }
            return false
        }
    }

}
