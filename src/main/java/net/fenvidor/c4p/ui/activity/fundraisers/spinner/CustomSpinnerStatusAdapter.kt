/*
 * Binds two parallel arrays, names and images, into spinner rows: the selected row from
 * item_status with an arrow icon, and dropdown rows from item_status_dropdown. Both view methods
 * inflate a layout only when no recycled view is passed in, keeping the found child views in a
 * ViewHolder stored in the view's tag. The entry at index 1 is drawn in red. setDropdown stores a
 * flag and triggers a rebind of the rows.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.spinner

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import net.fenvidor.c4p.R

class CustomSpinnerStatusAdapter(
    var mContext: Context, var names: Array<String>,
    var images: Array<Int>) : ArrayAdapter<String>(mContext, 0) {


    /**
     * Set through setDropdown and read by getView when it picks the arrow drawable.
     */
    private var isDropdown = false

    /**
     * The count comes from names alone, so images needs at least as many entries, or binding a row
     * throws an index error.
     */
    override fun getCount(): Int {
        return names.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View? = convertView
        val holder: ViewHolder
        // A new row is inflated and its children looked up once; a recycled row gets its holder
        // back from the tag.
        if (view == null) {
            val inflater = mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.item_status, parent, false)
            holder = ViewHolder()
            holder.mImage = view!!.findViewById<View>(R.id.ivLive) as ImageView
            holder.mName = view.findViewById(R.id.tvStatus)
            holder.mIvArrow = view.findViewById(R.id.ivArrow)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }
        holder.mName?.text = names[position]
        holder.mImage?.setImageResource(images[position])

        // Only index 1 gets a text color here; other rows are left with whatever color their view
        // already has.
        if (position == 1) {
            holder.mName?.setTextColor(ContextCompat.getColor(mContext, R.color.colorRed1))
        }
        if (!isDropdown) {
            holder.mIvArrow?.setImageResource(R.drawable.ic_arrow_down)
        } else {
            holder.mIvArrow?.setImageResource(R.drawable.ic_arrow_down)
        }
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: ViewHolder
        // This holder never fills mIvArrow, because the dropdown method does not set an arrow.
        if (convertView == null) {
            val inflater = mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = inflater.inflate(R.layout.item_status_dropdown, parent, false)
            holder = ViewHolder()
            holder.mImage = convertView!!.findViewById(R.id.ivLive)
            holder.mName = convertView.findViewById(R.id.tvStatus)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        holder.mName?.text = names[position]
        holder.mImage?.setImageResource(images[position])
        // Each dropdown row gets an explicit color, red for index 1 and green for all others, so a
        // reused row never keeps the previous row's color.
        if (position == 1) {
            holder.mName?.setTextColor(ContextCompat.getColor(mContext, R.color.colorRed1))
        } else {
            holder.mName?.setTextColor(ContextCompat.getColor(mContext, R.color.colorGreen))
        }
        return convertView
    }

    /**
     * notifyDataSetChanged makes the spinner call getView again, so the new flag takes effect.
     */
    fun setDropdown(isDropdown: Boolean) {
        this.isDropdown = isDropdown
        notifyDataSetChanged()
    }

    private class ViewHolder {
        internal var mName: TextView? = null
        internal var mImage: ImageView? = null
        internal var mIvArrow: ImageView? = null
    }
}
