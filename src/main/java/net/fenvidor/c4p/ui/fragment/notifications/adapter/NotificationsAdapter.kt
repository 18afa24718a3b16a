/*
 * Binds each C4PNotification to a row, and drives paging and the empty state through the host's
 * Listener. The host owns items and appends pages to it. The adapter asks for the next page when
 * the last row binds and canLoadMore is true. It reports whether the empty view should show each
 * time RecyclerView reads the count.
 */
package net.fenvidor.c4p.ui.fragment.notifications.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.remote.model.response.notifications.C4PNotification

/**
 * Shows the notifications held in items, which the host fills; unread ones carry a dot.
 */
class NotificationsAdapter(private val items: MutableList<C4PNotification>) :
    RecyclerView.Adapter<NotificationsAdapter.NotificationHolder>() {

    private var listener: Listener? = null
    /**
     * Set false by the host once no further page exists. This stops the last-row requests and lets
     * the empty state show.
     */
    private var canLoadMore = true

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setCanLoadMore(canLoadMore: Boolean) {
        this.canLoadMore = canLoadMore
        // Refreshes the list so that getItemCount reports the empty state again.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // Empty only once no further page can come
        listener?.shouldShowEmpty(items.isEmpty() && !canLoadMore)
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationHolder =
        NotificationHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false))

    override fun onBindViewHolder(holder: NotificationHolder, position: Int) {
        holder.bind(items[position])
        // Reads the holder's position at click time, so a row that has moved reports where it is
        // now.
        holder.itemView.setOnClickListener { listener?.onClickItem(holder.adapterPosition) }
        // Fires again whenever the last row is rebound while more can load, so the host has to
        // ignore repeats while a page is loading.
        if (position == items.size - 1 && canLoadMore) {
            listener?.onScrollToLastItem()
        }
    }

    class NotificationHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(notification: C4PNotification) {
            itemView.findViewById<TextView>(R.id.tvTitle).text = notification.title
            itemView.findViewById<TextView>(R.id.tvMessage).text = notification.message
            itemView.findViewById<TextView>(R.id.tvTime).text = Utils.parseFormatDate2(notification.createdAt ?: "")
            // A null read flag counts as unread.
            itemView.findViewById<View>(R.id.viewUnread).visibility =
                if (notification.read == true) View.INVISIBLE else View.VISIBLE
        }
    }

    interface Listener {
        fun onClickItem(position: Int)
        fun onScrollToLastItem()
        fun shouldShowEmpty(show: Boolean)
    }
}
