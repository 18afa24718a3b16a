/*
 * Binds a list of strings to rows of one TextView each and forwards each row tap, with its index
 * and string, to a single click listener.
 */
package net.fenvidor.c4p.common.dialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.fenvidor.c4p.R

class SelectionDialogAdapter(val list : List<String>): RecyclerView.Adapter<SelectionDialogAdapter.ViewHolder>(){

    /**
     * Must be set before any row is clicked; reading it while unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mItemClickListener: OnItemClickListener

    fun setOnItemClickListener(mListener: OnItemClickListener) {
        mItemClickListener = mListener
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_fund_bs, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
       val item = list[position]
        holder.tvType.text = item
    }

    /**
     * Inner so that clicks can read the adapter's list and mItemClickListener.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val tvType: TextView = view.findViewById(R.id.tvType)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // The position is read at click time because holders are reused for different rows as
            // the list scrolls.
            mItemClickListener.onClick(adapterPosition,list[adapterPosition])
        }

    }
    interface OnItemClickListener {
        fun onClick(position: Int,value:String)
    }



}
