/*
 * Renders each HomeMenuItem as a row from home_item, filling its icon, background, title and
 * description from the item's resource IDs, and sizes every row so that all rows together fill the
 * parent's height.
 */
package net.fenvidor.c4p.ui.activity.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.ui.activity.home.HomeMenuItem

class HomeMenuAdapter(context: Context, resId: Int, items: List<HomeMenuItem>) :
    ArrayAdapter<HomeMenuItem>(context, resId, items) {

    /**
     * Row height is the parent's height minus one 8dp gap between each pair of neighbouring rows,
     * divided by the item count. For example, with a 1000px parent, 3 items and 8dp as 16px, that
     * is (1000 - 32) / 3, truncated to 322px.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled convertView is reused as is, and all four views are rebound, so nothing from
        // its previous item survives.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.home_item, parent, false)
        view.findViewById<ImageView>(R.id.ivIcon).setImageResource(getItem(position)!!.iconRes)
        view.findViewById<LinearLayout>(R.id.viewBg).setBackgroundResource(getItem(position)!!.backgroundRes)
        view.findViewById<TextView>(R.id.tvTitle).setText(getItem(position)!!.titleRes)
        view.findViewById<TextView>(R.id.tvDesc).setText(getItem(position)!!.descRes)
        // Split the parent's height evenly among the items, leaving an 8dp gap between them
        view.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            ((parent.height - (Utils.dpToPx(context, 8f) * (count - 1))) / count).toInt()
        )
        return view
    }
}
