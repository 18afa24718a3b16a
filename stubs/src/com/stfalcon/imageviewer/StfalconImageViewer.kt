// Replacement for the stfalcon image viewer library (not served by any registry here):
// written from the app's callers, with only the members they use.
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.stfalcon.imageviewer.loader.ImageLoader

/**
 * A full-screen dialog that pages through images, each drawn by the ImageLoader; back closes it.
 */
class StfalconImageViewer<T> private constructor(context: Context, images: List<T>, loader: ImageLoader<T>,
                                                 hiddenStatusBar: Boolean, startPosition: Int) {

    private val dialog = Dialog(context,
        if (hiddenStatusBar) android.R.style.Theme_Black_NoTitleBar_Fullscreen else android.R.style.Theme_Black_NoTitleBar)

    init {
        val pager = ViewPager(context)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = images.size
            override fun isViewFromObject(view: View, `object`: Any) = view === `object`
            // Each page is a plain ImageView, so this stub offers no pinch-zoom or
            // swipe-to-dismiss, unlike the real library.
            override fun instantiateItem(container: ViewGroup, position: Int): Any =
                ImageView(container.context).also {
                    loader.loadImage(it, images[position])
                    container.addView(it)
                }
            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) = container.removeView(`object` as View)
        }
        pager.currentItem = startPosition
        dialog.setContentView(pager)
    }

    fun show() = dialog.show()

    class Builder<T>(private val context: Context, private val images: List<T>, private val imageLoader: ImageLoader<T>) {
        private var hiddenStatusBar = true
        private var startPosition = 0

        fun withHiddenStatusBar(value: Boolean): Builder<T> = apply { hiddenStatusBar = value }

        fun withStartPosition(position: Int): Builder<T> = apply { startPosition = position }

        fun show(): StfalconImageViewer<T> =
            StfalconImageViewer(context, images, imageLoader, hiddenStatusBar, startPosition).also { it.show() }
    }
}
