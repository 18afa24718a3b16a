/*
 * Shows filter entries in a RecyclerView and reports taps on each row's check area to a listener.
 * onBindViewHolder has the holder draw the item and then attaches a click handler that passes that
 * item to ListenerAdapter.onCheck. The adapter keeps no selection state of its own, so a changed
 * mark appears only after the caller updates the FilterItem and the row is bound again.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import net.fenvidor.c4p.R
import net.fenvidor.c4p.ui.fragment.fundraisers.FilterItem

class FilterAdapter(
    private val items: List<FilterItem>,
    val listener: ListenerAdapter
) :
    RecyclerView.Adapter<FilterAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_filter, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(items[position])
        // A new listener is set on every bind and replaces the one left from the row's previous
        // item; the lambda reads items[position] with the position captured at bind time.
        holder.itemView.findViewById<RelativeLayout>(R.id.rlCheck).setOnClickListener {
            listener.onCheck(items[position])
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(item: FilterItem) {
            itemView.findViewById<TextView>(R.id.tvNameFilter).text = item.name

            // Items with sub items show one of two indicator icons instead of a check mark: with
            // checked flags false, true, false the any-category icon shows, and with all false, or
            // an empty list, the no-category icon shows.
            if (item.hasCategory) {
                // All three icons are hidden first, so a recycled row shows only the one icon
                // chosen below.
                itemView.findViewById<ImageView>(R.id.ivHaveNoCategory).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.ivHaveAnyCategory).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.ivCheck).visibility = View.GONE

                val list = item.subItems
                if (list.any { it.checked }) {
                    itemView.findViewById<ImageView>(R.id.ivHaveAnyCategory).visibility =
                        View.VISIBLE
                } else {
                    itemView.findViewById<ImageView>(R.id.ivHaveNoCategory).visibility =
                        View.VISIBLE
                }
            } else {
                itemView.findViewById<ImageView>(R.id.ivHaveNoCategory).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.ivHaveAnyCategory).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.ivCheck).visibility = View.VISIBLE
                // Plain items get the on or off check drawable, picked from item.checked.
                itemView.findViewById<ImageView>(R.id.ivCheck).setImageDrawable(
                    when(item.checked){
                        true -> {
                            ContextCompat.getDrawable(itemView.context, R.drawable.ic_check_filter_on)
                        }
                        false -> {
                            ContextCompat.getDrawable(itemView.context, R.drawable.ic_check_filter_off)
                        }
                    }

                )


            }


        }

    }

    /**
     * Implemented by the screen that hosts the list and called with the tapped FilterItem.
     */
    interface ListenerAdapter {
        fun onCheck(item: FilterItem)
    }
}
