/*
 * Fills a horizontal overlapping row with log image URLs through an OverlapRecyclerViewAdapter.
 * Each entry is either an empty string, shown as the default avatar, or a URL loaded into the
 * image view by Glide. The owner passes a list to setListData, which copies it and refreshes.
 * Binding then fetches each URL through getItem, and a tap on a non-empty entry goes to the
 * Listener with that entry's position.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.mindinventory.overlaprecylcerview.adapters.OverlapRecyclerViewAdapter
import kotlinx.android.synthetic.main.image_comment_radius.view.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.custom

/**
 * The pixel value handed to the base class is -13 dp rounded toward zero, for example -39 at a
 * density of 3.
 */
class ImageLogHorizontalAdapter(mContext: Context)
    : OverlapRecyclerViewAdapter<String, ImageLogHorizontalAdapter.CustomViewHolder>(
        20,
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -13f, mContext.resources.displayMetrics).toInt()) {

    /**
     * Used both to inflate item layouts and as the Glide context.
     */
    private var mContext = mContext
    var listener: Listener? = null
    private var mImageList: MutableList<String> = mutableListOf()

    override fun createItemViewHolder(parent: ViewGroup) =
            CustomViewHolder(LayoutInflater.from(mContext).inflate(R.layout.image_comment_radius, parent, false))

    override fun bindItemViewHolder(viewHolder: CustomViewHolder, position: Int) {
        // With a non-null String, this is true only for an empty entry, which gets no click
        // listener set in this branch.
        if (getItem(position).isNullOrEmpty()) {
            viewHolder.bindNoAvatar()
        } else {
            viewHolder.bind(getItem(position))

            viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    listener?.let {
                        // The position passed here is the one fixed at bind time.
                        it.onItemClick(position)
                    }
                }
            })
        }
    }

    /**
     * Clears and refills the internal list instead of keeping the caller's reference.
     */
    fun setListData(mImageList: List<String>) {
        this.mImageList.clear()
        this.mImageList.addAll(mImageList)
        notifyDataSetChanged()
    }

    /**
     * Every entry counts, empty ones included.
     */
    override fun getItemCount(): Int = mImageList.size

    fun getItem(pos: Int): String {
        return mImageList[pos]
    }

    inner class CustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(mImage: String) {

            Glide.with(mContext)
                    .load(mImage)
                    .custom()
                    .into(itemView.ivImage)

        }

        fun bindNoAvatar() {
            itemView.ivImage.setImageResource(R.drawable.ic_avatar_default)
        }

    }

    interface Listener {
        fun onItemClick(position: Int)
    }
}
