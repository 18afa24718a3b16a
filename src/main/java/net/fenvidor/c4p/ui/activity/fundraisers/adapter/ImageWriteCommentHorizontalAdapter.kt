/*
 * Shows a horizontal, overlapping strip of picked image Uris for a comment being written, each
 * loaded with Glide and carrying a delete button. The host replaces the whole list through
 * setListData and is told the tapped row's position through
 * WriteCommentAdapterListener.onClickItem, so it can drop that Uri and pass the new list back.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

import android.content.Context
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.mindinventory.overlaprecylcerview.adapters.OverlapRecyclerViewAdapter

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.custom

class ImageWriteCommentHorizontalAdapter(
    private var mContext: Context,
    var listener: WriteCommentAdapterListener
) :
    OverlapRecyclerViewAdapter<String, ImageWriteCommentHorizontalAdapter.CustomViewHolder>(
        20, TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            -13f, mContext.resources.displayMetrics
        ).toInt()
    ) {

    private var mImageList: List<Uri> = ArrayList()

    override fun createItemViewHolder(parent: ViewGroup): CustomViewHolder {
        val view = LayoutInflater.from(mContext).inflate(
            R.layout.image_comment_radius_send_comment, parent,
            false
        )
        return CustomViewHolder(view)
    }

    override fun bindItemViewHolder(viewHolder: CustomViewHolder, position: Int) {
        val item = mImageList[position]
        // A Uri whose text form is empty is not bound and gets no delete handler.
        if (item.toString().isNotEmpty()) {
            viewHolder.bind(item)
            // The position reported here is the one captured when the row was bound.
            viewHolder.itemView.findViewById<ImageView>(R.id.ivDeleteImage).setOnClickListener {
                listener.onClickItem(
                    position
                )
            }

        }
    }

    fun setListData(mImageList: List<Uri>) {
        this.mImageList = mImageList
        notifyDataSetChanged()
    }


    override fun getItemCount(): Int {
        return mImageList.size
    }


    inner class CustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(mImage: Uri) {
            Glide.with(mContext)
                .load(mImage)
                .custom()
                .into(itemView.findViewById(R.id.ivImage))
        }
    }

    interface WriteCommentAdapterListener {
        fun onClickItem(pos: Int)
    }
}
