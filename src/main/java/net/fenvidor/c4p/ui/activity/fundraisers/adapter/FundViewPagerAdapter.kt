/*
 * Backs a ViewPager of fundraiser images that come either from local URIs or from URL strings.
 * isFromCreatedFundraisers decides which of the two lists getCount and instantiateItem read, so it
 * has to match the list that was filled. Each page inflates a layout, adds itself to the container
 * and is returned as its own key. isViewFromObject compares that key by identity, and destroyItem
 * removes it.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.item_fund_image_viewpager.view.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.custom

class FundViewPagerAdapter(private val context: Context): PagerAdapter() {

    var images: MutableList<Uri?> = mutableListOf()
    var imagesUrl: MutableList<String> = mutableListOf()
    /**
     * Read on every count and page creation, so changing it takes effect at the next
     * notifyDataSetChanged.
     */
    var isFromCreatedFundraisers: Boolean = false

    override fun getCount(): Int = if (!isFromCreatedFundraisers) images.size else imagesUrl.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_fund_image_viewpager, container, false)

        container.addView(itemView)

        if (!isFromCreatedFundraisers) {
            Glide.with(context)
                .load(images[position])
                .centerCrop()
                .custom()
                .into(itemView.ivFundImage)
        } else {
            Glide.with(context)
                .load(imagesUrl[position])
                .centerCrop()
                .custom()
                .into(itemView.ivFundImage)
        }

        return itemView
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list are
     * not seen here.
     */
    fun setData(data: List<Uri?>) {
        images.clear()
        images.addAll(data)
        notifyDataSetChanged()
    }

    fun setDataWithUrl(data: MutableList<String>) {
        imagesUrl.clear()
        imagesUrl.addAll(data)
        notifyDataSetChanged()
    }

    // Forces all pages to be recreated on notifyDataSetChanged
    override fun getItemPosition(`object`: Any): Int = PagerAdapter.POSITION_NONE
}
