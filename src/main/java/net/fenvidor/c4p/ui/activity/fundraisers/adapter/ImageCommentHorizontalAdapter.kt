/*
 * Shows a horizontal row of comment image URLs through an OverlapRecyclerViewAdapter. An empty
 * string is drawn as the default avatar, and any other string is loaded as an image with Glide.
 * setListData copies the URLs and refreshes. bindItemViewHolder reads them by position through
 * getItem and reports taps on non-empty entries to the Listener, passing the bound position.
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
 * The second argument converts -13 dp to whole pixels for the current screen, for example -26 at a
 * density of 2.
 */
class ImageCommentHorizontalAdapter(mContext: Context)
    : OverlapRecyclerViewAdapter<String, ImageCommentHorizontalAdapter.CustomViewHolder>(
        20,
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -13f, mContext.resources.displayMetrics).toInt()) {

    /**
     * Kept so the view holders can inflate their layout and start Glide loads.
     */
    private var mContext = mContext
    private var mImageList: MutableList<String> = mutableListOf()
    var listener: Listener? = null

    override fun createItemViewHolder(parent: ViewGroup) =
        CustomViewHolder(LayoutInflater.from(mContext).inflate(R.layout.image_comment_radius, parent, false))

    override fun bindItemViewHolder(viewHolder: CustomViewHolder, position: Int) {
        // getItem returns a non-null String, so only an empty entry takes this branch.
        if (getItem(position).isNullOrEmpty()) {
            viewHolder.bindNoAvatar()
        } else {
            viewHolder.bind(getItem(position))

            viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    listener?.let {
                        // Uses the position captured when the holder was bound, not one read again
                        // at tap time.
                        it.onItemClick(position)
                    }
                }
            })
        }
    }

    /**
     * Replaces the contents of the adapter's own list, so the caller's list is copied rather than
     * shared.
     */
    fun setListData(mImageList: List<String>) {
        this.mImageList.clear()
        this.mImageList.addAll(mImageList)
        notifyDataSetChanged()
    }

    /**
     * Counts every stored URL, including empty ones drawn as default avatars.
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
