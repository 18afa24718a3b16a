/*
 * Shows a list of category names, each with a check icon that reflects a parallel Boolean array.
 * Tapping a row flips that flag in place and swaps the icon, and getListKeyFilter then collects
 * the checked names. The caller keeps the same keyFilters array, so it sees every toggle without
 * reading it back from the adapter.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.item_filter.view.*

import net.fenvidor.c4p.R

/**
 * keyFilters is indexed by the same positions as items, so it needs an entry for every item.
 */
class FilterByCategoryAdapter(private val items: Array<String>, val keyFilters: Array<Boolean>, val listener: ListenerAdapter) :
    RecyclerView.Adapter<FilterByCategoryAdapter.ViewHolder>() {
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_filter, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: FilterByCategoryAdapter.ViewHolder, position: Int) {
        holder.bindItems(items[position], keyFilters[position])
        // The click handler captures position at bind time and updates the icon directly without
        // notifying the adapter, so flag and icon stay in step only for this bound row.
        holder.itemView.rlCheck.setOnClickListener {
            // The listener runs before the flag flips, so reading keyFilters inside onClick gives
            // the state before the tap.
            listener.onClick()
            if(keyFilters[position]){
                keyFilters[position] = false
                holder.itemView.ivCheck.setImageDrawable(
                    ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_check_filter_off)
                )
            } else{
                keyFilters[position] = true
                holder.itemView.ivCheck.setImageDrawable(
                    ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_check_filter_on)
                )
            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Sets the icon from the flag on every bind, so a recycled row never keeps the previous
         * row's check state.
         */
        fun bindItems(item: String, check:Boolean) {

            itemView.tvNameFilter.text = item
            if(check){
                itemView.ivCheck.setImageDrawable(
                    ContextCompat.getDrawable(itemView.context, R.drawable.ic_check_filter_on)
                )
            } else{
                itemView.ivCheck.setImageDrawable(
                    ContextCompat.getDrawable(itemView.context, R.drawable.ic_check_filter_off)
                )
            }
        }
    }
    /**
     * Returns the checked names in item order; for example, items [A, B, C] with flags [true,
     * false, true] give [A, C], and no checked flags give an empty list.
     */
    fun getListKeyFilter(): ArrayList<String>{
        val listFilter: ArrayList<String> = arrayListOf()
        for(i in keyFilters.indices){
            if(keyFilters[i]){
                listFilter.add(items[i])
            }
        }
        return listFilter
    }

    interface ListenerAdapter{
        fun onClick()
    }
}
