/*
 * Lists preset donation amounts as selectable rows, with a null entry shown as the "other" choice.
 * A click stores the row in selectedPosition, reports its index to the listener and rebinds all
 * rows, so only that row is marked selected.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.donate.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.util.Utils

class AmountsAdapter(private val amounts: List<Int?>) : RecyclerView.Adapter<AmountsAdapter.ViewHolder>() {
    var selectedPosition: Int? = null
    var listener: Listener? = null

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.amount_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = amounts.size


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position is captured at bind time, so the listener receives the index into amounts;
        // notifyDataSetChanged removes the highlight from the previously selected row.
        holder.itemView.setOnClickListener {
            selectedPosition = position
            listener?.onItemClick(position)
            notifyDataSetChanged()
        }
        // a null amount stands for the "other" entry
        amounts[position]?.let { amount ->
            holder.itemView.findViewById<TextView>(R.id.tvValue).text =
                Utils.formatNumber(amount, 0)
        } ?: run {
            holder.itemView.findViewById<TextView>(R.id.tvValue).text =
                holder.itemView.context.getString(R.string.other)
        }
        // This is set on every bind because holders are recycled; a null selectedPosition leaves
        // every row unselected.
        holder.itemView.isSelected = selectedPosition == position

    }

    interface Listener {
        fun onItemClick(position: Int)
    }
}
