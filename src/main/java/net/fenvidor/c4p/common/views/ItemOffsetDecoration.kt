/*
 * Adds one pixel offset, read once at construction, on all four sides of every item.
 */
package net.fenvidor.c4p.common.views

import android.content.Context
import android.graphics.Rect
import android.view.View

import androidx.annotation.DimenRes
import androidx.recyclerview.widget.RecyclerView

/**
 * The same offset, read from a dimen, on every side of every item.
 */
class ItemOffsetDecoration(context: Context, @DimenRes offsetId: Int) : RecyclerView.ItemDecoration() {
    private val offset = context.resources.getDimensionPixelSize(offsetId)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Neighbours end up twice the offset apart, while the list edges get a single offset.
        outRect.set(offset, offset, offset, offset)
    }
}
