/*
 * Shows a list of campaign managers in a RecyclerView, followed by one trailing loading row while
 * canLoadMore is true. The caller replaces the list with setData or setData3Item, appends pages
 * with addData, and merges photo URLs keyed by photo id with setListImages; each call triggers a
 * full redraw. getItemCount and getItemViewType both read the item list, so any position past the
 * last item becomes the loading row. Holder binds a row's avatar, name, contact fields, remove
 * action and owner badge, comparing ids against the passed manager and the signed-in profile in
 * GlobalStorage.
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
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.response.FundraiserCampaignManagerResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserCampaignManager
import net.fenvidor.c4p.data.remote.model.response.fundraisers.ManagerFundraiser

class CampaignManagerAdapter(
        var listImage: HashMap<String, String>,
        var data: FundraiserCampaignManagerResponse?,
        var listener: CampaignManagerListener?,
        var isShowImageEdit: Boolean,
        var manager: ManagerFundraiser?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var isLoaderVisible = false
    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1
    private var loadingCount = 1
    var canLoadMore = true

    /**
     * Positions at or past the item count map to the loading row, and a null list also yields the
     * loading type. Example: 5 items with canLoadMore give 6 rows, and position 5 is the loading
     * row.
     */
    override fun getItemViewType(position: Int): Int {
        val data = data?.data?.items
        return data?.let {
            if (position >= it.size) {
                VIEW_TYPE_LOADING
            } else {
                VIEW_TYPE_ITEM
            }
        } ?: VIEW_TYPE_LOADING
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_ITEM) {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_campaign_manager, parent, false)
            Holder(view)
        } else {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_placeholder_donor, parent, false)
            LoadingViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is Holder) {
            data?.let { data ->
                data.data?.items?.let { funds ->
                    if (funds.isNotEmpty()) {
                        // The divider is hidden for the first row only, so no line appears above
                        // the top entry.
                        if (position == 0) {
                            holder.itemView.viLine.visibility = View.GONE
                        } else {
                            holder.itemView.viLine.visibility = View.VISIBLE
                        }
                        holder.bindFund(
                                funds[position],
                                listImage,
                                isShowImageEdit,
                                listener,
                                manager
                        )
                        holder.itemView.setOnClickListener {
                        }

                    }
                }
            }
        } else if (holder is LoadingViewHolder) {
            holder.showLoading(isLoaderVisible)
            holder.itemView.setOnClickListener(null)
        }

    }

    /**
     * Adds the new id-to-URL entries to the held map, replacing keys already present, then redraws
     * so rows whose URL has just arrived can load their avatar.
     */
    fun setListImages(_listImage: HashMap<String, String>) {
        listImage.putAll(_listImage)
        notifyDataSetChanged()
    }

    /**
     * A null response or manager leaves the current one in place, but canLoadMore is updated on
     * every call, which decides whether the loading row is counted.
     */
    fun setData(_data: FundraiserCampaignManagerResponse?,
                _manager: ManagerFundraiser?,
                _canLoadMore: Boolean) {

        canLoadMore = _canLoadMore

        _data?.let {
            this.data = _data
        }
        _manager?.let {
            manager = _manager
        }

        notifyDataSetChanged()
    }

    fun setData3Item(_data: FundraiserCampaignManagerResponse?,
                     _manager: ManagerFundraiser?,
                     _canLoadMore: Boolean) {

        canLoadMore = _canLoadMore

        // Keeps at most the first three items by copying the response and its inner data with the
        // shortened list; a response with a null item list leaves the current data unchanged.
        // Example: 7 items become items 0 to 2.
        _data?.data?.items?.let { items ->
            val limit3Items = if (items.size > 3) items.subList(0, 3) else items
            val newData = _data?.copy(
                    data = _data.data?.copy(
                            items = limit3Items
                    )
            )
            this.data = newData
        }
        _manager?.let {
            manager = _manager
        }

        notifyDataSetChanged()
    }

    /**
     * Appends to the list already held, so setData must first have stored a response with a
     * non-null item list.
     */
    fun addData(_data: FundraiserCampaignManagerResponse?,
                _canLoadMore: Boolean) {

        canLoadMore = _canLoadMore

        _data?.data?.items?.let {
            this.data!!.data!!.items!!.addAll(it)
        }
        notifyDataSetChanged()
    }

    /**
     * Adds one loading row when canLoadMore is true; with no list held the count is 0, so not even
     * the loading row appears.
     */
    override fun getItemCount(): Int {
        data?.data?.items?.let {
            loadingCount = if (canLoadMore) {
                1
            } else {
                0
            }
            return it.size + loadingCount
        } ?: run {
            return 0
        }
    }

    // handle item
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindFund(campaignManager: FundraiserCampaignManager,
                     listImageCampaign: HashMap<String, String>,
                     isShowImageEdit: Boolean,
                     listener: CampaignManagerListener?,
                     manager: ManagerFundraiser?) = with(itemView) {

            // The avatar loads from the URL map only when the photo id is non-blank and has an
            // entry there; every other case sets the default avatar, which also replaces any image
            // left on a recycled row.
            campaignManager.photo?.id?.let { id ->
                if (id.isNotBlank() && listImageCampaign[id] != null) {
                    Glide.with(context)
                            .load(listImageCampaign[id])
                            .apply(RequestOptions.circleCropTransform().priority(Priority.HIGH))
                            .custom()
                            .into(ivAvatar)
                } else {
                    ivAvatar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_avatar_default))
                }
            } ?: run {
                ivAvatar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_avatar_default))
            }

            tvName.text = campaignManager.fullName

            // Each branch sets the visibility explicitly, so a recycled row never keeps the phone
            // or email of a previous item.
            campaignManager.phone_number?.let {
                if (it.isNotBlank()) {
                    tvPhone.visibility = View.VISIBLE
                    tvPhone.text = Utils.formatPhoneNumber(it)
                } else {
                    tvPhone.visibility = View.GONE
                }
            } ?: run {
                tvPhone.visibility = View.GONE
            }

            campaignManager.email?.let {
                if (it.isNotBlank()) {
                    tvEmail.visibility = View.VISIBLE
                    tvEmail.text = it
                } else {
                    tvEmail.visibility = View.GONE
                }
            }?: run {
                tvEmail.visibility = View.GONE
            }

            // The remove action appears only when editing is enabled, a profile is signed in, that
            // profile is the passed manager, and this row is someone other than that profile, so a
            // manager can remove others but not their own entry.
            if (isShowImageEdit && manager != null && GlobalStorage.profile != null && campaignManager.id != GlobalStorage.profile!!.id && manager.id == GlobalStorage.profile!!.id) {
                lnRemove.visibility = View.VISIBLE
                lnRemove.setOnClickListener {
                    listener?.onClickItem(campaignManager)
                }
            } else {
                lnRemove.visibility = View.GONE
            }

            // The owner badge marks the row whose id equals the passed manager's id.
            if (manager != null && campaignManager.id == manager.id) {
                tvOwner.visibility = View.VISIBLE
            } else {
                tvOwner.visibility = View.GONE
            }
        }
    }

    // loadmore
    private class LoadingViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun showLoading(visible: Boolean) {

        }
    }
}
