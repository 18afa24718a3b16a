/*
 * Shows fundraiser participants as a paged RecyclerView list, with one trailing placeholder row
 * while more pages can be loaded. The response object is shared state. setData replaces it and
 * addData appends into its item list. getItemCount, getItemViewType and onBindViewHolder all read
 * it to decide the row count, the row type and the row content. Binding the last item of a long
 * enough list asks the listener for the next page. Tapping a row passes the participant and its
 * cached image URL, looked up by photo id in listImage.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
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
import net.fenvidor.c4p.data.remote.model.response.FundraiserParticipantsResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserParticipantItemList

class ParticipantAdapter(
    var listImage: HashMap<String, String>,
    var dataParticipants: FundraiserParticipantsResponse?,
    var listener: ParticipantClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Extra footer row for the loading placeholder while more pages can be loaded
    private var loadingCount: Int = 1
    /**
     * Compared against the incoming viewType in onCreateViewHolder, so it must stay different from
     * VIEW_TYPE_LOADING or every row would inflate the same layout.
     */
    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1
    private var isLoaderVisible = false
    /**
     * Set by setData and addData; it decides both whether the footer row is counted and whether
     * binding the last item requests another page.
     */
    var canLoadMore: Boolean = true
    class ParticipantHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bindItem(participant: FundraiserParticipantItemList, listImage: HashMap<String, String>) {
            val numberFormat = participant.point
            var textRaisedInfo = "${participant.user.fullName} "
            val int = numberFormat.toInt()
            // A refAmount of exactly 0.0 picks the no-points text whatever the points are;
            // otherwise a point value that converts to Int 1 picks the singular text and anything
            // else the plural.
            textRaisedInfo += if (participant.refAmount == 0.0) {
                itemView.context.getString(R.string.raised_no_points_desc)
            } else if (int == 1) {
                itemView.context.getString(R.string.raised_point_desc)
            } else {
                itemView.context.getString(R.string.raised_points_desc)
            }

            // The placeholders are filled only after the template is chosen, so a template without
            // {points} simply keeps the amount text.
            textRaisedInfo = textRaisedInfo.replace("{amount}", Utils.formatNumber(participant.refAmount))
                .replace("{points}", participant.point.toInt().toString())

            // The full name is passed apart from the whole sentence, together with the tvName
            // target view.
            Utils.makeTextBoldAndColor(itemView.context, participant.user.fullName, textRaisedInfo, itemView.findViewById(R.id.tvName))


            // A remote avatar loads only when the user has a photo and its id already has a URL;
            // the default drawable is set explicitly so a recycled row never keeps another
            // participant's picture.
            if (participant.user.photo != null && listImage[participant.user.photo.id] != null){
                Glide.with(itemView.context).load(listImage[participant.user.photo.id]).apply(RequestOptions.circleCropTransform().priority(Priority.HIGH)).custom()
                    .into(itemView.findViewById<CircleImageView>(R.id.ivAvatar))
            } else {
                itemView.findViewById<CircleImageView>(R.id.ivAvatar).setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.ic_avatar_default))
            }

            // Both branches set the icon, text and colour, so a recycled row never mixes active
            // and disabled styling.
            if (participant.enabled){
                itemView.findViewById<ImageView>(R.id.ivStatus).setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.shape_circle_participant_active))
                itemView.findViewById<TextView>(R.id.tvStatus).text = itemView.context.getString(R.string.active_status)
                itemView.findViewById<TextView>(R.id.tvStatus).setTextColor(ContextCompat.getColor(itemView.context, R.color.colorGreen))
            } else {
                itemView.findViewById<ImageView>(R.id.ivStatus).setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.shape_circle_participant_disable))
                itemView.findViewById<TextView>(R.id.tvStatus).text = itemView.context.getString(R.string.disable)
                itemView.findViewById<TextView>(R.id.tvStatus).setTextColor(ContextCompat.getColor(itemView.context, R.color.colorGray60))
            }
        }
    }

    private class LoadingViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        fun showLoading(isLoaderVisible: Boolean) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ParticipantHolder) {
            if (dataParticipants!!.data !== null) {
                if (dataParticipants?.data?.items !== null) {
                    if (dataParticipants!!.data!!.items!!.size > 0) {
                        // Position indexes the item list directly; this holds because
                        // getItemViewType gives the loading type to any position at or past the
                        // list size.
                        holder.bindItem(dataParticipants!!.data!!.items!![position], listImage)
                        // The click reads the list again at tap time, so an image URL merged later
                        // through setListImages is still passed on.
                        holder.itemView.setOnClickListener {
                            if (dataParticipants?.data?.items!![position].user.photo != null && listImage[dataParticipants?.data?.items!![position].user.photo!!.id] != null) {
                                listener.onClickItem(
                                    dataParticipants?.data?.items!![position],
                                    listImage[dataParticipants?.data?.items!![position].user.photo!!.id]
                                )
                            } else {
                                listener.onClickItem(dataParticipants?.data?.items!![position], null)
                            }
                        }
                    }
                }
            }
        } else if (holder is LoadingViewHolder) {
            holder.showLoading(isLoaderVisible)
            // The placeholder row drops any click handler so taps on it do nothing.
            holder.itemView.setOnClickListener(null)
        }

        // Ask for the next page once the last item of a list longer than one page is bound
        if (dataParticipants!!.data !== null)
            if (dataParticipants!!.data?.items !== null) {
                if (dataParticipants!!.data!!.items!!.size > 9)
                    // For example, with 10 items and canLoadMore true, binding position 9 calls
                    // scrollToLastItem; with 9 items it is never called, and the footer's position
                    // equals the size so it never triggers it.
                    if (position == dataParticipants!!.data!!.items!!.size - 1 && canLoadMore) listener.scrollToLastItem()
            }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_ITEM) {
            ParticipantHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_participant, parent, false))
        } else {
            LoadingViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_placeholder_donor, parent, false))
        }
    }

    /**
     * The row count also refreshes loadingCount as a side effect. For example, 15 items give 16
     * rows while canLoadMore is true and 15 otherwise; a missing data or item list gives 0 rows.
     */
    override fun getItemCount(): Int {
        return if (dataParticipants?.data !== null) {
            if (dataParticipants?.data?.items !== null) {
                loadingCount = if (canLoadMore) {
                    1
                } else {
                    0
                }
                (dataParticipants?.data?.items!!.size) + loadingCount
            } else {
                0
            }
        } else {
            0
        }
    }

    /**
     * Entries are merged into the existing map, so a repeated photo id keeps the newer URL, and
     * then every row is rebound so avatars appear.
     */
    fun setListImages(_listImage: HashMap<String, String>){
        listImage.putAll(_listImage)
        notifyDataSetChanged()
    }

    /**
     * A null response keeps the current list but still updates canLoadMore and refreshes, which
     * can add or drop the footer row.
     */
    fun setData(_dataParticipants: FundraiserParticipantsResponse?, _canLoadMore: Boolean) {
        canLoadMore = _canLoadMore
        if (_dataParticipants !== null) {
            dataParticipants = _dataParticipants
        }
        notifyDataSetChanged()
    }
    fun addData(_dataParticipants: FundraiserParticipantsResponse?, _canLoadMore: Boolean) {
        canLoadMore = _canLoadMore
        if (_dataParticipants !== null) {
            if (_dataParticipants.data !== null) {
                if (_dataParticipants.data!!.items !== null) {
                    // New items are appended to the existing list, so setData must first have
                    // stored a response with non-null data and items, or these non-null assertions
                    // throw.
                    dataParticipants!!.data!!.items!!.addAll(_dataParticipants.data!!.items!!)
                }
            }
        }
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        return if ((dataParticipants != null) && (dataParticipants?.data != null) && (dataParticipants?.data?.items != null)) {

            if (position >= dataParticipants?.data?.items!!.size) {
                VIEW_TYPE_LOADING
            } else {
                VIEW_TYPE_ITEM
            }
        } else {
            // This fallback returns the loading type, but getItemCount reports 0 rows in this
            // case.
            VIEW_TYPE_LOADING
        }

    }

}
