/*
 * Lists earned-point history entries in a RecyclerView, describing each by its earn type with a
 * matching icon and a plus-signed amount. getItemCount appends placeholder rows after the items,
 * and getItemViewType marks every position from items.size on as a placeholder. When the
 * second-to-last item row binds, the listener is told, so the host can fetch more before the user
 * reaches the end. The host then adjusts canLoadMore, and the loader flag through showLoading.
 */
package net.fenvidor.c4p.ui.activity.point.adapter

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.item_my_points.view.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.data.remote.model.response.point.ItemPoint

class MyEarnedPointsHistoryAdapter(
    private val items: List<ItemPoint>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives the near-end signal; while null, no request is made.
     */
    var listener: MyPointsAdapterListener? = null

    private var funraisersSearchList: List<Fundraiser>? = null
    private var isLoaderVisible = false

    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1
    /**
     * Reassigned on every getItemCount call before it is read, so the initial 2 is never used for
     * counting.
     */
    private var loadingCount = 2

    /**
     * Only consulted when items is non-empty; an empty list always gets ten placeholders.
     */
    var canLoadMore = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder

        if (viewType == VIEW_TYPE_ITEM) {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_my_points, parent, false)
            viewHolder = PointHolder(view)
        } else {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_place_holder_my_earned_points, parent, false)
            viewHolder = LoadingViewHolder(view)
        }

        return viewHolder
    }

    /**
     * Keeps the flag for the next placeholder bind; needUpdate rebinds only the final row.
     */
    fun showLoading(loading: Boolean, needUpdate: Boolean) {
        isLoaderVisible = loading
        if (needUpdate) notifyItemChanged(itemCount - 1)
    }

    // Ten placeholder rows while empty, one loading row while more can be loaded
    override fun getItemCount(): Int {
        loadingCount = when {
            items.isEmpty() -> 10
            canLoadMore -> 1
            else -> 0
        }

        // Example: 20 items with canLoadMore give 21 rows, with position 20 as the single
        // placeholder; an empty list gives 10 placeholder rows at positions 0 to 9.
        return items.size + loadingCount
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PointHolder) {
            holder.bindPoint(items[position])
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {


                }
            })
        } else if (holder is LoadingViewHolder) {
            holder.showLoading(isLoaderVisible)
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                }
            })
        }
        // Fires at the second-to-last item row, e.g. position 18 of 20, so loading starts one row
        // early; with fewer than two items the index is negative and no signal is sent.
        if (position == items.size - 2)
            listener?.myPointsAdapterScrollToLastItem()


    }

    override fun getItemViewType(position: Int): Int {
        return if (position >= items.size) VIEW_TYPE_LOADING
        else VIEW_TYPE_ITEM
    }

    class PointHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        override fun onClick(v: View) {

        }

        init {
            v.setOnClickListener(this)
        }

        fun bindPoint(point: ItemPoint) {

            // earnType chooses both the title wording and the icon; title and icon are set only
            // for the five values handled here.
            when (point.earnType) {
                "DONATE" -> {
                    val nameFund = "\"${point.earnInfo?.fundraiser?.name ?: "Unknown"}\""

                    // amount is truncated to Int and compared with 1 to choose the singular or
                    // plural string resource, e.g. 1.0 uses R.string.point and 3.5 shows 3 with
                    // R.string.points.
                    val earnTitle = "You've earned ${point.amount?.toInt()} " +
                            "${if (point.amount?.toInt() == 1) itemView.context.getString(R.string.point) else itemView.context.getString(
                                R.string.points
                            )}" +
                            " from donation of "
                    val boldText = nameFund

                    val ssb = SpannableStringBuilder()
                    ssb.append(earnTitle)
                    // start marks where the quoted fundraiser name begins, so only the name is
                    // bolded.
                    val start = ssb.length

                    ssb.append(boldText)
                    // INCLUSIVE_EXCLUSIVE extends the bold to text inserted at start but not to
                    // text appended after the name.
                    ssb.setSpan(StyleSpan(Typeface.BOLD), start, ssb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                    // SpannedString hands the view an immutable copy rather than the mutable
                    // builder.
                    itemView.tvEarnTitle.text = SpannedString(ssb)

                    itemView.earnTypeImage.setImageResource(R.drawable.ic_points_donate)


                }

                "PARTICIPATE" -> {
                    // Same construction as DONATE, differing only in wording and in the
                    // friend-donation icon.
                    val nameFund = "\"${point.earnInfo?.fundraiser?.name ?: "Unknown"}\""

                    val earnTitle = "You've earned ${point.amount?.toInt()} " +
                            "${if (point.amount?.toInt() == 1) itemView.context.getString(R.string.point) else itemView.context.getString(
                                R.string.points
                            )}" +
                            " from your friend's donation of "
                    val boldText = nameFund

                    val ssb = SpannableStringBuilder()
                    ssb.append(earnTitle)
                    val start = ssb.length

                    ssb.append(boldText)
                    ssb.setSpan(StyleSpan(Typeface.BOLD), start, ssb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                    itemView.tvEarnTitle.text = SpannedString(ssb)
                    itemView.earnTypeImage.setImageResource(R.drawable.ic_points_friend_donate)
                }

                "REF" -> {
                    itemView.tvEarnTitle.text = "${point.earnInfo?.ref?.name} joined C4P thanks to you."

                    itemView.earnTypeImage.setImageResource(R.drawable.ic_points_invite)
                }

                "FREE" -> {
                    itemView.tvEarnTitle.text = "C4P has given you " +
                            "${point.amount?.toInt()} ${if (point.amount?.toInt() == 1) itemView.context.getString(R.string.point) else itemView.context.getString(
                                R.string.points
                            )}."

                    itemView.earnTypeImage.setImageResource(R.drawable.ic_points_free)
                }

                "REGISTER" -> {
                    // Shows the fundraiser name when present, otherwise a fixed thank-you text.
                    itemView.tvEarnTitle.text = point.earnInfo?.fundraiser?.name
                        ?: "Thanks for creating account."

                    itemView.earnTypeImage.setImageResource(R.drawable.ic_points_register)
                }

            }

            // Uses the same Int truncation as the title, e.g. 12.0 shows +12.
            itemView.tvPointPlus.text = "+" + "${point.amount?.toInt()}"
            // A missing createdAt is passed to the date formatter as an empty string.
            itemView.earnedDate.text = Utils.parseFormatDateFromPointDetail(point.createdAt ?: "")

        }
    }

    private class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun showLoading(loading: Boolean) {

        }
    }
}
