/*
 * Lists business locations, each row showing its address and its distance in miles. The address is
 * coloured red for the location whose id equals idSelected and gray for all others. A tap on a row
 * hands that Business.Location to the listener, and calling setIdLocationSelected moves the
 * highlight.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.remote.model.response.businesses.Business

class LocationDealAdapter(
    var data: List<Business.Location>?,
    var listener: ListenerLocationAdapter?,
    var idSelected: String
) :
    RecyclerView.Adapter<LocationDealAdapter.DonorHolder>() {
    var canLoadMore: Boolean = true


    override fun onBindViewHolder(holder: DonorHolder, position: Int) {
        // A null list binds nothing, matching getItemCount returning 0.
        data?.let {
            if (it.size > 0) {
                holder.bindFund(it[position], idSelected)
                holder.itemView.setOnClickListener {
                    // The listener must be set before a row is tapped, since it is dereferenced
                    // with !!.
                    listener!!.onClickItem(data!![position])
                }
            }
        }
    }

    override fun getItemCount(): Int {
        if (data != null) {
            return data!!.size
        }
        return 0
    }

    fun setIdLocationSelected(idSelected: String) {
        this.idSelected = idSelected
        // Every row is redrawn so that the previously highlighted one turns gray again.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DonorHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_location, parent, false)
        return DonorHolder(view)
    }

    class DonorHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindFund(location: Business.Location, idSelected: String) {
            itemView.findViewById<TextView>(R.id.tvLocationName).text = location.address
            itemView.findViewById<TextView>(R.id.tvLocationDistance).text =
                "${Utils.formatNumber2(location.distance ?: 0.0)} miles"

            // Only an exact id match is highlighted, so idSelected "7" colours only the row whose
            // id is "7".
            if (idSelected == location.id) {
                itemView.findViewById<TextView>(R.id.tvLocationName).setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.colorRed1
                    )
                )
            } else {
                itemView.findViewById<TextView>(R.id.tvLocationName).setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.colorGray
                    )
                )
            }

        }
    }
}
