/*
 * Binds each Pair in the menu list to a row: first is the icon's drawable id and second is the
 * title text.
 */
package net.fenvidor.c4p.base.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes

import net.fenvidor.c4p.R

/**
 * Rows of the side menu: an icon (drawable id) and a title each.
 */
class SideMenuAdapter(context: Context, @LayoutRes private val layout: Int, items: List<Pair<Int, String>>) :
    ArrayAdapter<Pair<Int, String>>(context, layout, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the row the list hands back; a new row is inflated from layout, which must
        // contain ivIcon and tvTitle.
        val view = convertView ?: LayoutInflater.from(context).inflate(layout, parent, false)
        // The list asks only for positions below getCount, so getItem has an item here.
        val item = getItem(position)!!
        view.findViewById<ImageView>(R.id.ivIcon).setImageResource(item.first)
        view.findViewById<TextView>(R.id.tvTitle).text = item.second
        return view
    }
}
