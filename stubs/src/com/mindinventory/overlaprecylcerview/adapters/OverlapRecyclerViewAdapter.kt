// Replacement for the overlap RecyclerView adapter library (not served by any registry here):
// written from the app's callers, with only the members they use.
package com.mindinventory.overlaprecylcerview.adapters

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A horizontal list adapter whose items overlap: every item after the first, up to overlapLimit
 * items, is shifted by overlapWidth pixels (negative to overlap). Add itemDecoration to the list.
 * S is the item type of the subclass.
 */
abstract class OverlapRecyclerViewAdapter<S, VH : RecyclerView.ViewHolder>(
    private val overlapLimit: Int,
    private val overlapWidth: Int
) : RecyclerView.Adapter<VH>() {

    abstract fun createItemViewHolder(parent: ViewGroup): VH

    abstract fun bindItemViewHolder(viewHolder: VH, position: Int)

    val itemDecoration: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            if (position in 1 until overlapLimit) outRect.left = overlapWidth
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = createItemViewHolder(parent)

    override fun onBindViewHolder(holder: VH, position: Int) = bindItemViewHolder(holder, position)
}
