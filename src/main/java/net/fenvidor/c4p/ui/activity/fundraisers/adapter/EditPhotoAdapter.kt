/*
 * Shows a list of photo URIs in a RecyclerView and renders a null entry as an add-photo tile
 * instead of an image. setData swaps the list and redraws it. getItemViewType picks a layout for
 * each entry, and onBindViewHolder loads the image with Glide and sizes each tile from the
 * attached RecyclerView's width. Deleting a photo and opening the camera are not handled here:
 * they are passed to a Listener set by the owner, which is expected to change the list and call
 * setData again.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.item_fund_photo.view.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.custom

class EditPhotoAdapter(private val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives delete and camera requests; while it is null, taps on either tile do nothing.
     */
    var mListener: Listener? = null
    private val VIEW_TYPE_NO_PHOTO = 1
    private var VIEW_TYPE_PHOTO = 0
    private var images: List<Uri?> = mutableListOf()
    /**
     * Set on attach; onBindViewHolder reads its width with !!, so items must not be bound before
     * the adapter is attached.
     */
    var mRecyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    /**
     * Stores the caller's list itself rather than a copy, then redraws every item.
     */
    fun setData(data: List<Uri?>) {
        images = data
        notifyDataSetChanged()
    }

    // A null entry stands for the "add photo" slot
    override fun getItemViewType(position: Int): Int =
        if (images[position] == null) VIEW_TYPE_NO_PHOTO else VIEW_TYPE_PHOTO

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder

        if (viewType == VIEW_TYPE_PHOTO) {
            holder = PhotoHolder(LayoutInflater.from(parent.context).inflate(
                R.layout.item_fund_photo, parent, false))
        } else {
            holder = NoPhotoHolder(LayoutInflater.from(parent.context).inflate(
                R.layout.item_fund_no_photo, parent, false))
        }

        return holder
    }

    override fun getItemCount(): Int = images.size

    inner class PhotoHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {

        init {
            view.setOnClickListener(this)
            // Calls onClick once during construction so the delete button already has its listener
            // before any tap; tapping the item sets the same listener again.
            onClick(view)
        }

        override fun onClick(v: View?) {
            v?.findViewById<ImageView>(R.id.ivDeleteImage)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // adapterPosition is read when the button is tapped, so it reflects the
                    // holder's current position after earlier removals.
                    mListener?.deletePhotoAt(adapterPosition)
                }
            })
        }
    }

    inner class NoPhotoHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            mListener?.let { it.openCamera() }
        }
    }

    interface Listener {
        fun deletePhotoAt(position: Int)
        fun openCamera()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PhotoHolder) {
            Glide.with(mContext)
                .load(images[position])
                .custom()
                .into(holder.itemView.ivFundImage)
            // A transparent color filter leaves the loaded photo's colors unchanged on a reused
            // ImageView.
            holder.itemView.ivFundImage.setColorFilter(ContextCompat.getColor(mContext, android.R.color.transparent))
        }

        // The first item takes the full width, the others half of it
        if (position == 0) {
            // Example: a RecyclerView 1000 px wide with paddingBottom 20 px gives a first tile of
            // 960 px and 480 px for every later tile.
            holder.itemView.layoutParams.width = mRecyclerView!!.width - mRecyclerView!!.paddingBottom * 2
        } else {
            holder.itemView.layoutParams.width = (mRecyclerView!!.width - mRecyclerView!!.paddingBottom * 2) / 2
        }
    }
}
