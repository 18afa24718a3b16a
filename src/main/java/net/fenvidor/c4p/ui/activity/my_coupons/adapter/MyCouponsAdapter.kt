/*
 * Shows a list of coupons in a RecyclerView, with loading rows after the data for paging and a
 * live expiry countdown on each unredeemed coupon. getItemCount and getItemViewType work together:
 * positions below coupons.size become data rows, and any positions past that become loading rows.
 * Binding the last position asks the Listener for more data. Each DataViewHolder keeps its bound
 * coupon and a Timer that ticks once a second while the row is attached. Each tick posts the
 * re-render to the main thread.
 */
package net.fenvidor.c4p.ui.activity.my_coupons.adapter

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import java.util.Date
import java.util.Timer
import java.util.TimerTask

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.remote.model.response.coupons.Coupon
import net.fenvidor.c4p.data.remote.model.response.deals.Deal

/**
 * The list is read on every count, type and bind call, so whatever it holds at those moments
 * decides the rows shown.
 */
class MyCouponsAdapter(val coupons : List<Coupon>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only VIEW_DATA is compared in onCreateViewHolder, so any other type value gets the loading
     * layout.
     */
    private var VIEW_DATA = 0
    private val VIEW_LOADING = 1

    /**
     * Decides whether loading rows follow the data and whether an empty list shows placeholders.
     */
    var canLoadMore = true

    var listener: Listener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_DATA) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_coupons, parent, false)
            DataViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_coupons_loading, parent, false)
            LoadingViewHolder(view)
        }
    }

    /**
     * Examples: an empty list with canLoadMore gives 10 loading placeholders, 5 coupons with
     * canLoadMore gives 6 rows with position 5 loading, and 5 coupons without it gives 5 rows.
     */
    override fun getItemCount(): Int {
        return if (coupons.isEmpty()) {
            if (canLoadMore) 10 else 0
        } else if (canLoadMore) {
            coupons.size + 1
        } else {
            coupons.size
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is DataViewHolder) {
            holder.bindData(coupons[position])
            // The click lambdas capture the position at bind time, so the listener receives that
            // position rather than one looked up at click time.
            holder.itemView.setOnClickListener {
                listener?.onItemClick(position)
                Log.i("MyCouponsAdapter", position.toString())
            }
            holder.itemView.findViewById<ImageView>(R.id.ivFavorite).setOnClickListener {
                listener?.onItemFavorite(position)
            }
        }

        // check for load more
        if (position == itemCount - 1) {
            // Fires each time the final position is bound, whether it is a loading row or the last
            // coupon. With 5 coupons and canLoadMore it fires at position 5. With an empty list it
            // fires at placeholder 9.
            listener?.onLoadMore()
            Log.i("MyCouponsAdapter", "Load more")
        }

    }

    override fun getItemViewType(position: Int): Int {
        // Every position at or beyond coupons.size is a loading row, including all ten
        // placeholders when the list is empty.
        return if (position < coupons.size) {
            VIEW_DATA
        } else {
            VIEW_LOADING
        }
    }

    inner class DataViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

        /**
         * Remembers whether the bound coupon needs ticking, so a reattached row can restart its
         * timer without being rebound.
         */
        private var isCountDown : Boolean = false
        private var coupon : Coupon? = null
        private var timer : Timer? = null
        private var timerTask : TimerTask? = null

        init {
            // The countdown only ticks while the row is attached, so rows that are recycled or
            // belong to a screen that has gone away hold no running timer.
            itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // The timer == null check prevents a second timer when one is already running.
                    if (isCountDown && timer == null) startTimer()
                }

                override fun onViewDetachedFromWindow(v: View) {
                    // Nulling both fields lets the attach callback see that no timer exists and
                    // start a fresh one.
                    timerTask?.cancel()
                    timer?.cancel()
                    timerTask = null
                    timer = null
                }
            })
        }

        /**
         * Timer runs its task on its own background thread, which is why updateCountDown hands
         * view work to the main looper. It first runs after 1000 ms and then repeats every 1000
         * ms.
         */
        private fun startTimer() {
            timer = Timer()
            timerTask = object : TimerTask() {
                override fun run() {
                    updateCountDown()
                }
            }
            timer?.scheduleAtFixedRate(timerTask!!, 1000L, 1000L)
        }

        /**
         * Holders are reused for different coupons, so any timer from the previous coupon is
         * cancelled before the new state is set. Otherwise the old timer would keep ticking beside
         * a new one.
         */
        fun bindData(_coupon: Coupon) {

            this.coupon = _coupon

            itemView.findViewById<TextView>(R.id.tvTitle).text = _coupon.businessLocation?.business?.name
            itemView.findViewById<TextView>(R.id.tvSubTitle).text = _coupon.deal?.name
            // A null claimedPoints counts as 0, and toInt truncates, so 1.9 shows as "1 point".
            val points = (_coupon.claimedPoints ?: 0.0).toInt()
            itemView.findViewById<TextView>(R.id.tvPoints).text = "$points ${if (points == 1) "point" else "points"}"
            itemView.findViewById<TextView>(R.id.tfFrequencyValue).text = Deal.frequency(itemView.context,
                _coupon.deal?.frequency ?: "")

            itemView.findViewById<ImageView>(R.id.ivFavorite)
                .setImageResource(if (_coupon.favorited == true) R.drawable.ic_heart else R.drawable.ic_heart_1)
            Glide
                .with(itemView)
                .load(_coupon.deal?.fullImageUrl)
                .custom()
                .into(itemView.findViewById<ImageView>(R.id.ivPhoto))

            // clear old timer task
            timerTask?.cancel()
            timer?.cancel()
            timerTask = null
            timer = null
            isCountDown = false

            // Redeemed coupons get a fixed status and no countdown, leaving isCountDown false so
            // attaching never starts a timer.
            if (_coupon.redeemed) {
                itemView.findViewById<TextView>(R.id.tvSecond).text = "Status"
                itemView.findViewById<TextView>(R.id.tvSecondValue).text = "REDEEMED"
                itemView.findViewById<TextView>(R.id.tvSecondValue)
                    .setTextColor(ResourcesCompat.getColor(itemView.context.resources, R.color.colorRed1, null))
                itemView.findViewById<View>(R.id.viewStatus).visibility = View.VISIBLE
                itemView.findViewById<View>(R.id.viewStatus).setBackgroundResource(R.drawable.red_circle)
            } else {
                // make count down
                isCountDown = true
                val now = Date()
                val expireAt = Utils.dateFromApiString(_coupon.expiredAt ?: "") ?: Date()
                // For example, an expiry 90 seconds away gives 90000 ms, which
                // Utils.getCountDownTime turns into the shown text. A value of zero or less takes
                // the EXPIRED branch.
                val expireInMs = expireAt.time - now.time
                if(expireInMs > 0) {
                    // coupon is valid, count down
                    val countDownTimeValue = Utils.getCountDownTime(expireInMs)
                    itemView.findViewById<View>(R.id.viewStatus).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.tvSecondValue).text = countDownTimeValue
                    itemView.findViewById<TextView>(R.id.tvSecondValue)
                        .setTextColor(ResourcesCompat.getColor(itemView.context.resources, R.color.colorRed1, null))
                } else {
                    itemView.findViewById<View>(R.id.viewStatus).visibility = View.VISIBLE
                    itemView.findViewById<View>(R.id.viewStatus).setBackgroundResource(R.drawable.gray_circle)
                    itemView.findViewById<TextView>(R.id.tvSecondValue)
                        .setTextColor(ResourcesCompat.getColor(itemView.context.resources, R.color.colorGray999, null))
                    itemView.findViewById<TextView>(R.id.tvSecondValue).text = "EXPIRED"
                }

                // The first tick comes one second after binding or attaching, because the initial
                // text was already set above. Ticks keep running after expiry and re-render EXPIRED
                // each second.
                if (itemView.isAttachedToWindow) startTimer()
            }

        }

        /**
         * Runs on the Timer thread, so it builds a main-looper Handler and posts the work there,
         * because views may only be changed on the main thread. It parses expiredAt again on every
         * tick, so the text follows the wall clock rather than a stored remaining time. It only
         * handles the countdown and expired states, since timers start only for unredeemed
         * coupons.
         */
        fun updateCountDown() {
            coupon?.let {
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    val now = Date()
                    val expireAt = Utils.dateFromApiString(it.expiredAt ?: "") ?: Date()
                    val expireInMs = expireAt.time - now.time
                    if (expireInMs > 0) {
                        // coupon is valid, count down
                        val countDownTimeValue = Utils.getCountDownTime(expireInMs)
                        itemView.findViewById<View>(R.id.viewStatus).visibility = View.GONE
                        itemView.findViewById<TextView>(R.id.tvSecondValue).text = countDownTimeValue
                        itemView.findViewById<TextView>(R.id.tvSecondValue)
                            .setTextColor(ResourcesCompat.getColor(itemView.context.resources, R.color.colorRed1, null))
                    } else {
                        itemView.findViewById<View>(R.id.viewStatus).visibility = View.VISIBLE
                        itemView.findViewById<View>(R.id.viewStatus).setBackgroundResource(R.drawable.gray_circle)
                        itemView.findViewById<TextView>(R.id.tvSecondValue)
                            .setTextColor(ResourcesCompat.getColor(itemView.context.resources, R.color.colorGray999, null))
                        itemView.findViewById<TextView>(R.id.tvSecondValue).text = "EXPIRED"
                    }
                }
            }
        }

    }

    /**
     * Has nothing to bind, because its inflated layout alone draws the loading row.
     */
    inner class LoadingViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

    }

    /**
     * Each position passed here is the adapter position captured when the row was bound.
     */
    interface Listener {
        fun onLoadMore()
        fun onItemClick(position: Int)
        fun onItemFavorite(position: Int)
    }

}
