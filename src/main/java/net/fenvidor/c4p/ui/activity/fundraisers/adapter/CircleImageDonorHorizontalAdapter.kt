/*
 * Shows donor avatars as a horizontal row of overlapping circular images. setListData stores a map
 * from photo key to image URL together with the donor list, then redraws. For each position,
 * getItem looks up the donor's photo key in that map. bindItemViewHolder loads the resulting URL
 * with Glide as a high-priority circle crop. It shows a default avatar drawable when the lookup
 * finds nothing or yields an empty string.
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
import net.fenvidor.c4p.data.remote.model.response.FundraiserDonorItemList

/**
 * Passes 20 to the overlapping base adapter, together with an offset of -13 dp converted to whole
 * pixels for the current display density.
 */
class CircleImageDonorHorizontalAdapter(private var mContext: Context) : OverlapRecyclerViewAdapter<String, CircleImageDonorHorizontalAdapter.CustomViewHolder>(
    20,
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, -13f,
        mContext.resources.displayMetrics).toInt())
{
    private var mImageList = HashMap<String, String>()
    private var data = mutableListOf<FundraiserDonorItemList>()

    override fun createItemViewHolder(parent: ViewGroup): CustomViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.row_image_circle, parent, false)
        return CustomViewHolder(view)
    }

    override fun bindItemViewHolder(viewHolder: CustomViewHolder, position: Int) {
        val image = getItem(position)
        // Both a missing map entry and an empty URL fall back to the same default avatar.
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
        data: MutableList<FundraiserDonorItemList>
    ) {
        this.mImageList = mImageList!!
        // The map and the list are replaced together before one full redraw.
        this.data = data
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return data.size
    }

    fun getItem(pos: Int): String? {
        // The bounds check guards against positions beyond the current list. Example: one donor
        // with photo key k and a map holding k gives that URL at position 0. Position 1, or a key
        // absent from the map, gives null.
        if (pos < data.size && mImageList[data[pos].photo] != null) {
            return mImageList[data[pos].photo]
        }
        return null
    }

}
