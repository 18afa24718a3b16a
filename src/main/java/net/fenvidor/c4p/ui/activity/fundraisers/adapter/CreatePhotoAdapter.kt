/*
 * Lists up to ten chosen photo URIs in a RecyclerView. Each null entry becomes an add-photo
 * placeholder, and each non-null entry becomes a thumbnail loaded with Glide. setData replaces the
 * list and redraws. getItemViewType picks the holder type by whether the URI at that position is
 * null. Item widths are derived from the RecyclerView captured in onAttachedToRecyclerView: a
 * placeholder at position 0 spans the full width, and other items take half. Taps are forwarded to
 * mListener, which either opens the camera or deletes the photo at the tapped position.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import kotlinx.android.synthetic.main.item_fund_no_photo.view.*
import kotlinx.android.synthetic.main.item_fund_photo.view.*

import kotlin.math.min

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.custom

class CreatePhotoAdapter(private val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var images: List<Uri?> = ArrayList()
    private val VIEW_TYPE_NO_PHOTO: Int = 1
    private var VIEW_TYPE_PHOTO: Int = 0
    var mListener: Listener? = null
    var mEditListener:Listener?=null
    /**
     * Set when the adapter is attached; every width calculation here dereferences it.
     */
    var mRecyclerView: RecyclerView? = null


    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if(viewType == VIEW_TYPE_PHOTO){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_fund_photo, parent, false)
            return PhotoHolder(view)
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_fund_no_photo, parent, false)
        return NoPhotoHolder(view)
    }

    fun setData(data:List<Uri?>) {
        images = data
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // Caps the display at ten items, so twelve URIs give a count of 10 and the last two are
        // never bound.
        return min(images.size,10)
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        when(holder){
               is PhotoHolder -> with(holder.itemView){
                   Glide.with(mContext).load(images[position]).custom().into(ivFundImage)
                   // Replaces any color filter on the reused image view with transparent.
                   ivFundImage.setColorFilter(ContextCompat.getColor(mContext, android.R.color.transparent))
               }
                is NoPhotoHolder -> with(holder.itemView){
                    // Shown by default, then hidden again only for the placeholder at position 0.
                    lnAddMore.isVisible = true
                    if (position == 0){
                        ivNoImage.setImageResource(R.drawable.ic_add_more_media)
                        lnAddMore.isVisible = false
                        ivAddFirst.isVisible = true
                        tvAddPhotos.isVisible = true
                        // Full width is the RecyclerView width minus twice its bottom padding. For
                        // example, a width of 1000 px with 20 px bottom padding gives 960 px here,
                        // and 480 px for the half-width items.
                        layoutParams.width = mRecyclerView!!.width - (mRecyclerView!!.paddingBottom*2)

                    }else{
                        tvAddPhotos.isVisible = false
                        ivNoImage.setImageResource(R.drawable.ic_add_more_media)
                        ivAddFirst.isVisible = false
                        layoutParams.width = (mRecyclerView!!.width - (mRecyclerView!!.paddingBottom*2))/2
                    }
                }
                else -> with(holder.itemView){
                    layoutParams.width =  mRecyclerView!!.width - (mRecyclerView!!.paddingBottom*2)
                }
            }

    }

    override fun getItemViewType(position: Int): Int {
     // A null URI marks an add-photo slot. The count cap keeps positions within images.
     return if(images[position] == null) VIEW_TYPE_NO_PHOTO else VIEW_TYPE_PHOTO
    }

    inner class PhotoHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
            // Only the delete icon removes a photo. adapterPosition is read at click time, so it
            // reflects later inserts and removals.
            itemView.findViewById<ImageView>(R.id.ivDeleteImage)?.setOnClickListener{
                mListener?.deletePhotoAt(adapterPosition)
            }
            // Photo items start at half width, which requires the RecyclerView to be attached
            // already.
            itemView.layoutParams.width = (mRecyclerView!!.width   - (mRecyclerView!!.paddingBottom*2))/2
        }

        override fun onClick(view: View?) {
            // Tapping the item body only re-registers the same delete handler on the icon; it does
            // not delete anything.
            view?.findViewById<ImageView>(R.id.ivDeleteImage)?.setOnClickListener{
                mListener?.deletePhotoAt(adapterPosition)
            }

        }
    }

    inner class NoPhotoHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            mListener?.openCamera()
            // Shrinks this placeholder to half width after the camera request, so a full-width
            // first slot becomes half width once tapped.
            itemView.layoutParams.width = (mRecyclerView!!.width   - (mRecyclerView!!.paddingBottom*2))/2

        }
    }


    /**
     * deletePhotoAt receives the adapter position, which matches the index in images as long as
     * the list has not changed since binding.
     */
    interface Listener {
        fun openCamera()
        fun deletePhotoAt(position: Int)
    }

    interface EditListener{
        fun openCameraEdit()
        fun deleteEditPhotoAt(position: Int)
    }
}
