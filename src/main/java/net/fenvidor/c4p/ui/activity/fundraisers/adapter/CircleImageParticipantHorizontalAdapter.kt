/*
 * Shows participant avatars as a horizontal row of overlapping circular images. It follows the
 * same flow as the donor row, but each participant's image key is the id of the user's photo
 * object. setListData replaces both the URL map and the participant list, then redraws. getItem
 * resolves a position to a URL, or to null when the user has no photo or the id is missing from
 * the map. bindItemViewHolder turns null or empty results into the default avatar and loads
 * everything else with Glide as a circle crop.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.mindinventory.overlaprecylcerview.adapters.OverlapRecyclerViewAdapter

import kotlinx.android.synthetic.main.row_image_circle.view.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserParticipantItemList

/**
 * Passes 20 to the overlapping base adapter, together with an offset of -13 dp converted to whole
 * pixels.
 */
class CircleImageParticipantHorizontalAdapter(private var mContext: Context) : OverlapRecyclerViewAdapter<String, CircleImageParticipantHorizontalAdapter.CustomViewHolder>(
    20,
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, -13f,
        mContext.resources.displayMetrics).toInt())
{
    private var mImageList = HashMap<String, String>()
    private var data = mutableListOf<FundraiserParticipantItemList>()

    override fun createItemViewHolder(parent: ViewGroup): CustomViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.row_image_circle, parent, false)
        return CustomViewHolder(view)
    }

    override fun bindItemViewHolder(viewHolder: CustomViewHolder, position: Int) {
        val image = getItem(position)
        if (image == null || image.isEmpty()) {
            viewHolder.bindNoAvatar()
        } else {
            viewHolder.bind(image)
        }
    }

    inner class CustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(mImage: String) {
            val builder = Glide.with(mContext).load(mImage)
                .apply(RequestOptions.circleCropTransform().priority(Priority.HIGH)).custom()
            builder.into(itemView.imageView)
        }

        fun bindNoAvatar() {
            itemView.imageView.setImageResource(R.drawable.ic_avatar_default)
        }
    }

    fun setListData(
        mImageList: HashMap<String, String>?,
        data: MutableList<FundraiserParticipantItemList>
    ) {
        this.mImageList = mImageList!!
        this.data = data
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }

    fun getItem(pos: Int): String? {
        // The null check on user.photo comes before either dereference, so a participant without a
        // photo returns null instead of throwing. Example: a user whose photo id is 7, with 7 in
        // the map, returns that URL. A null photo, or an id absent from the map, returns null.
        if (pos < data.size && data[pos].user.photo != null && mImageList[data[pos].user.photo!!.id] != null) {
            return mImageList[data[pos].user.photo!!.id]
        }
        return null
    }

}
