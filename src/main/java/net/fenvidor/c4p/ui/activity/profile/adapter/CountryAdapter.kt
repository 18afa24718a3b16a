/*
 * Shows a list of key/label pairs in a RecyclerView and reports the key of a tapped row to a
 * CountryListener. Keys and labels are split into two parallel lists, so row n shows the label of
 * pair n and sends the key of that same pair.
 */
package net.fenvidor.c4p.ui.activity.profile.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kotlin.Pair

import net.fenvidor.c4p.R

class CountryAdapter(var arrCountry: List<Pair<String, String>>, var listener: CountryListener) : RecyclerView.Adapter<CountryAdapter.CountryHolder>() {
    private var arrValues: List<String>
    private var arrKey: List<String>

    /**
     * These lists are built only once, at construction, so reassigning arrCountry later leaves
     * them unchanged. For example, ("VN", "Vietnam") at index 0 shows "Vietnam" and a tap sends
     * "VN".
     */
    init {
        arrValues = arrCountry.map { it.second }
        arrKey = arrCountry.map { it.first }
    }

    override fun onBindViewHolder(holder: CountryHolder, position: Int) {
        holder.tvCountry.text = arrValues[position]
        holder.itemView.setOnClickListener {
            listener.onClickItem(arrKey[position])
        }
    }

    override fun getItemCount(): Int {
        return arrValues.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_country_update, parent, false)
        return CountryHolder(view)
    }

    class CountryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvCountry: TextView = itemView.findViewById(R.id.tvCountry)
    }

}
