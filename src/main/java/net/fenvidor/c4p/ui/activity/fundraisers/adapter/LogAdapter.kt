/*
 * Shows a fundraiser's update logs in a RecyclerView, with a trailing placeholder row while more
 * pages can be loaded. Pages come in through setData and addData, and image URLs come in through
 * two maps that are merged and rebound as they arrive. Binding an item fills in the author,
 * avatar, text, date and a horizontal strip of attached images that opens a full-screen viewer.
 * Binding the last item of a list longer than nine calls listener.scrollToLastItem. The attached
 * RecyclerView is held weakly so that its parent NestedScrollView can be scrolled back after a
 * read-more collapse.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.loader.ImageLoader

import de.hdodenhof.circleimageview.CircleImageView

import java.lang.ref.WeakReference

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.common.views.readmore.ReadMoreView2
import net.fenvidor.c4p.data.remote.model.response.FundraiserLogsResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserLog

/**
 * listImageLog maps an author's photo id to an avatar URL, and listImageLogDetail maps a file id
 * to an image URL.
 */
class LogAdapter(
    var listImageLog: HashMap<String, String>,
    var listImageLogDetail: HashMap<String, String>,
    var dataLogs: FundraiserLogsResponse?,
    var listener: LogListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

   private var VIEW_TYPE_ITEM = 0

   private val VIEW_TYPE_LOADING = 1

   private var isLoaderVisible = false

   /**
    * Recomputed on every getItemCount call: 1 while canLoadMore is true, otherwise 0.
    */
   private var loadingCount = 1

   var canLoadMore = true

   /**
    * Held weakly so the adapter does not keep a detached RecyclerView alive.
    */
   private var recyclerView: WeakReference<RecyclerView?>? = null

   override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
      super.onAttachedToRecyclerView(recyclerView)
      // Item views are never kept in the recycled pool, so every item row that comes back into
      // view is inflated as a new CommentHolder.
      recyclerView.recycledViewPool.setMaxRecycledViews(VIEW_TYPE_ITEM, 0)
      // The outer NestedScrollView does the scrolling, which is also what the read-more handler
      // below scrolls.
      recyclerView.isNestedScrollingEnabled = false
      this.recyclerView = WeakReference(recyclerView)
   }

   override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      when (holder) {
         is CommentHolder -> {
            // An item view type is only returned for positions below items.size, so the index here
            // is in range.
            if (dataLogs?.data != null && dataLogs?.data?.items != null && dataLogs!!.data!!.items!!.size > 0) {
               holder.bindItem(dataLogs?.data?.items!![position], listImageLog, listImageLogDetail)
               // Numbers updates from the total down, e.g. with total 12, position 0 is numbered
               // 12 and position 2 is numbered 10.
               holder.itemView.findViewById<TextView>(R.id.tvUpdateTitle).text = "${holder.itemView.context.getString(R.string.updates)} ${dataLogs!!.data!!.total - position}"
               holder.itemView.setOnClickListener {
                  listener.onClickItem(position)
               }
               holder.itemView.findViewById<ReadMoreView2>(R.id.tvComment).setOnReadMore {
                  // After collapsing, scroll back up if the item's top is above the visible area
                  Handler().postDelayed({
                     // If the RecyclerView's parent is not a NestedScrollView, scrollY falls back
                     // to 0 and no scroll is made.
                     if ((it.parent as ViewGroup).y < (recyclerView?.get()?.parent as? NestedScrollView?)?.scrollY ?: 0) {
                        (recyclerView?.get()?.parent as? NestedScrollView?)?.smoothScrollTo(0, (it.parent as ViewGroup).y.toInt())
                     }
                  }, 200)
               }
            }
         }
         is LoadingViewHolder -> {
            holder.showLoading(isLoaderVisible)

            holder.itemView.setOnClickListener(null)
         }
      }

      // Pagination trigger: with 10 loaded items, binding position 9 while canLoadMore is true
      // asks the listener for the next page. Lists of nine or fewer items never trigger it.
      if (dataLogs?.data != null && dataLogs?.data?.items != null && dataLogs!!.data!!.items!!.size > 9 && position == dataLogs!!.data!!.items!!.size - 1 && canLoadMore) {
         listener.scrollToLastItem()
      }
   }

   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      return if (viewType == VIEW_TYPE_ITEM) {
         CommentHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_update, parent, false))
      } else {
         LoadingViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_placeholder_donor, parent, false))
      }
   }

   /**
    * With 10 items and canLoadMore true this returns 11, the extra row being the placeholder. With
    * no data it returns 0.
    */
   override fun getItemCount(): Int {
      if (dataLogs?.data != null && dataLogs?.data?.items != null) {
         loadingCount = if (canLoadMore) 1 else 0
         return dataLogs?.data?.items!!.size + loadingCount
      }

      return 0
   }

   /**
    * Entries with existing keys are overwritten, and every row is rebound so newly arrived avatars
    * show up.
    */
   fun setListImages(_listImage: HashMap<String, String>) {
      listImageLog.putAll(_listImage)
      notifyDataSetChanged()
   }

   fun setListImagesDetail(_listImageDetail: HashMap<String, String>) {
      listImageLogDetail.putAll(_listImageDetail)
      notifyDataSetChanged()
   }

   /**
    * A null response keeps the previous data, but canLoadMore is still updated and the list
    * refreshed.
    */
   fun setData(_dataLog: FundraiserLogsResponse?, _canLoadMore: Boolean) {
      canLoadMore = _canLoadMore
      _dataLog?.let {
         dataLogs = _dataLog
      }
      notifyDataSetChanged()
   }

   /**
    * Appends to the existing item list, so setData must already have stored a response with
    * non-null data and items, otherwise the !! throws.
    */
   fun addData(_dataLog: FundraiserLogsResponse?, _canLoadMore: Boolean) {
      canLoadMore = _canLoadMore

      if (_dataLog?.data != null && _dataLog?.data?.items != null) {
         dataLogs!!.data!!.items!!.addAll(_dataLog.data?.items!!)
      }

      notifyDataSetChanged()
   }

   /**
    * Every position past the loaded items, or every position when there is no data, is the
    * placeholder type.
    */
   override fun getItemViewType(position: Int): Int {
      return if (dataLogs?.data != null && dataLogs?.data?.items != null) {
         if (position >= dataLogs?.data?.items!!.size) {
            VIEW_TYPE_LOADING
         } else VIEW_TYPE_ITEM
      } else {
         VIEW_TYPE_LOADING
      }
   }

   class CommentHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      fun bindItem(
         log: FundraiserLog,
         listImage: HashMap<String, String>,
         listImagesDetail: HashMap<String, String>
      ) {
         itemView.findViewById<TextView>(R.id.tvUpdateTitle).visibility = View.VISIBLE

         itemView.findViewById<TextView>(R.id.tvName).text = log.blamable_info.created_by.fullName

         // Without a cached URL for the author's photo id, the default drawable is set, which also
         // replaces any image left on the view.
         if (listImage[log.blamable_info.created_by.photo?.id] != null) {
            Glide.with(itemView.context)
               .load(listImage[log.blamable_info.created_by.photo?.id])
               .apply(RequestOptions.circleCropTransform().priority(Priority.HIGH)).custom()
               .into(itemView.findViewById<CircleImageView>(R.id.ivAvatar))
         } else {
            itemView.findViewById<CircleImageView>(R.id.ivAvatar)
               .setImageDrawable(
                  ContextCompat.getDrawable(
                     itemView.context,
                     R.drawable.ic_avatar_default
                  )
               )
         }

         itemView.findViewById<ReadMoreView2>(R.id.tvComment).setText(log.content)
         itemView.findViewById<TextView>(R.id.tvDay).text = Utils.parseFormatDate2(log.created_at)

         if (log.files != null && log.files!!.size > 0) {
            val adapter = ImageLogHorizontalAdapter(itemView.context)
            // Keeps only the detail URLs whose file id appears in this log's files, in the map's
            // iteration order.
            adapter.setListData(listImagesDetail.filterKeys { log.files!!.contains(it) }.values.toList())

            adapter.listener = object : ImageLogHorizontalAdapter.Listener {
               override fun onItemClick(position: Int) {
                  // The list is rebuilt from the map at click time, and the clicked position
                  // becomes the viewer's starting image.
                  val images = listImagesDetail.filterKeys { log.files!!.contains(it) }.values.toList()

                  StfalconImageViewer.Builder<Any>(
                     itemView.context,
                     images,
                     ImageLoader { imageView, image ->
                        Glide.with(itemView.context)
                           .load(image as String)
                           .custom()
                           .into(imageView)
                     }
                  )
                     .withHiddenStatusBar(false)
                     .withStartPosition(position)
                     .show()
               }

            }

            // A new layout manager and adapter are attached on every bind.
            itemView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
            itemView.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

            itemView.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
         } else {
            // Logs without files hide the image strip entirely.
            itemView.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
         }
      }
   }

   /**
    * The placeholder row shows its inflated layout as is, because showLoading changes nothing.
    */
   private class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      fun showLoading(loading: Boolean) {

      }
   }
}
