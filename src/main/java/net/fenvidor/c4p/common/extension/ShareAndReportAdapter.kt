/*
 * Shows a list of text labels with matching icons, one row per label, and forwards a row tap to a
 * listener with its position and label. The label array sets the item count, so the icon array
 * must be at least as long. On bind, each row's divider is made transparent and its text gray, so
 * every row looks the same.
 */
package net.fenvidor.c4p.common.extension

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import net.fenvidor.c4p.R

class ShareAndReportAdapter(val context: Context, val list: Array<String>, val listImage: IntArray) : RecyclerView.Adapter<ShareAndReportAdapter.ViewHolder>() {
    /**
     * Must be set through setOnItemClickListener before any row is tapped, or reading this
     * lateinit property throws.
     */
    lateinit var mItemClickListener: OnItemClickListener

    fun setOnItemClickListener(mListener: OnItemClickListener) {
        mItemClickListener = mListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_share_and_report, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val tvType: TextView = view.findViewById(R.id.tvType)
        val ivImage: ImageView = view.findViewById(R.id.ivImage)
        val viewLine: View = view.findViewById(R.id.viewLine)

        init {
            // The whole row is the tap target, and the holder handles the tap itself.
            view.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // The position is read at tap time, so it reflects where the row currently sits in the
            // adapter.
            mItemClickListener.onClick(adapterPosition, list[adapterPosition])
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvType.text = list[position]
        holder.ivImage.setImageResource(listImage[position])
        holder.viewLine.background = ContextCompat.getDrawable(context, R.color.transparent)
        holder.tvType.setTextColor(ContextCompat.getColor(context, R.color.colorGray))
    }

    interface OnItemClickListener {
        fun onClick(position: Int, value: String)
    }
}
