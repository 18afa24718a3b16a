/*
 * Shows a list of fundraiser comments, each with the author's avatar, text, date and an optional
 * horizontal strip of attached images, plus one trailing placeholder row while more pages can
 * load. The comments come from a nullable FundraiserCommentsResponse, which setData replaces and
 * addData appends to. Two maps keyed by id supply avatar URLs and attachment URLs, and every
 * setter rebinds the whole list with notifyDataSetChanged. Binding the last comment of a list of
 * ten or more, while canLoadMore is true, calls listener.scrollToLastItem so the host can fetch
 * the next page.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions

import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.loader.ImageLoader

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.item_comment.view.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.common.views.readmore.ReadMoreView2
import net.fenvidor.c4p.data.remote.model.response.FundraiserCommentsResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserComment

/**
 * The two maps are shared by reference with every bound row, so later merges into them show up on
 * the next rebind.
 */
class CommentAdapter(
    var listImageComment: HashMap<String, String>,
    var listImageCommentDetail: HashMap<String, String>,
    var dataComments: FundraiserCommentsResponse?,
    var listener: CommentListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1
    private var isLoaderVisible = false
    private var loadingCount = 1
    /**
     * Controls both the extra placeholder row counted in getItemCount and the paging callback in
     * onBindViewHolder.
     */
    var canLoadMore = true
    private var recyclerView: WeakReference<RecyclerView>? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // A maximum of zero keeps comment rows out of the recycled pool, so new comment rows are
        // inflated rather than taken from it.
        recyclerView.recycledViewPool.setMaxRecycledViews(VIEW_TYPE_ITEM, 0)
        // The list does not scroll on its own; the read-more handler below scrolls the parent
        // NestedScrollView instead.
        recyclerView.isNestedScrollingEnabled = false
        // Held weakly so the adapter does not keep the RecyclerView alive after it is detached.
        this.recyclerView = WeakReference<RecyclerView>(recyclerView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CommentHolder) {
            // With an empty or missing item list the comment row is left unbound.
            if (dataComments!!.data != null && dataComments!!.data!!.items != null && dataComments!!.data!!.items!!.size > 0) {
                holder.bindItem(
                    dataComments!!.data!!.items!![position],
                    listImageComment,
                    listImageCommentDetail
                )
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Reports the position captured at bind time, which after
                        // notifyDataSetChanged is rebound anyway.
                        listener.onClickItem(position)
                    }
                })
                holder.itemView.findViewById<ReadMoreView2>(R.id.tvComment).setOnReadMore {
                    // After expanding, scroll the enclosing NestedScrollView so the whole comment is visible
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            val parent = it.parent as ViewGroup
                            val nested = recyclerView?.get()?.parent as? NestedScrollView
                            // Scrolls only when the expanded comment's bottom is below the visible
                            // area, e.g. y 800 and height 300 give bottom 1100; with scrollY 200
                            // and height 700 the visible bottom is 900, so it scrolls to 800 + 300
                            // - 700 = 400.
                            if (nested != null && parent.y + parent.height > nested.scrollY + nested.height) {
                                nested.smoothScrollTo(0, parent.y.toInt() + parent.height - nested.height)
                            }
                        }
                    }, 200)
                }
            }
        } else if (holder is LoadingViewHolder) {
            holder.showLoading(isLoaderVisible)
            holder.itemView.setOnClickListener(null)
        }

        // The item count must be above nine, so with 10 items binding position 9 fires the
        // callback and with 9 items it never fires; the placeholder row is at position size, so it
        // never matches.
        if (dataComments!!.data != null && dataComments!!.data!!.items != null && dataComments!!.data!!.items!!.size > 9) {
            if (position == dataComments!!.data!!.items!!.size - 1 && canLoadMore) {
                listener.scrollToLastItem()
            }
        }

    }

    /**
     * View types come from getItemViewType: comment rows use item_comment and everything else uses
     * the placeholder layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding: RecyclerView.ViewHolder
        if (viewType == VIEW_TYPE_ITEM) {
            binding = CommentHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_comment,
                    parent, false
                )
            )
            return binding
        } else {
            binding = LoadingViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_placeholder_comment,
                    parent, false
                )
            )
            return binding
        }
    }

    override fun getItemCount(): Int {
        if (dataComments != null && dataComments!!.data != null && dataComments!!.data!!.items != null) {
            // Recomputed on every call, so a 10-item list reports 11 rows while canLoadMore is
            // true and 10 otherwise; with no data it reports 0.
            loadingCount = if(canLoadMore) 1 else 0
            return dataComments!!.data!!.items!!.size + loadingCount
        } else {
            return 0;
        }
    }

    fun setListImages(_listImage: HashMap<String, String>) {
        // Merges into the existing map, so keys already present are overwritten and none are
        // removed.
        listImageComment.putAll(_listImage)
        notifyDataSetChanged()
    }

    fun setListImagesDetail(_listImageDetail: HashMap<String, String>) {
        listImageCommentDetail.putAll(_listImageDetail)
        notifyDataSetChanged()
    }

    /**
     * A null response keeps the current comments but still applies the new canLoadMore flag, which
     * can remove the placeholder row.
     */
    fun setData(_dataComment: FundraiserCommentsResponse?, _canLoadMore: Boolean) {
        canLoadMore = _canLoadMore
        _dataComment?.let {
            dataComments = _dataComment
        }
        notifyDataSetChanged()
    }

    fun addData(_dataComment: FundraiserCommentsResponse?, _canLoadMore: Boolean) {
        canLoadMore = _canLoadMore
        if (_dataComment != null && _dataComment.data != null && _dataComment.data?.items != null) {
            // This needs setData to have stored a response with a non-null items list first,
            // otherwise the !! chain throws.
            dataComments!!.data!!.items!!.addAll(_dataComment.data!!.items!!)
        }
        notifyDataSetChanged()
    }

    class CommentHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItem(
            comment: FundraiserComment,
            listImage: HashMap<String, String>,
            listImagesDetail: HashMap<String, String>
        ) {
            itemView.tvName.text = comment.blamable_info.created_by.fullName
            // A comment without a photo looks up a null key, which HashMap answers with null, so
            // the default avatar is shown.
            if (listImage[comment.blamable_info.created_by.photo?.id] != null) {
                itemView.run {
                    Glide.with(itemView.context)
                        .load(listImage[comment.blamable_info.created_by.photo?.id])
                        .apply(RequestOptions.circleCropTransform().priority(Priority.HIGH))
                        .custom()
                        .into(ivAvatar)
                }
            }else{
                itemView.run {
                    ivAvatar.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_avatar_default))
                }
            }
            itemView.tvComment.setText(comment.comment)
            itemView.tvDay.text = Utils.parseFormatDate2(comment.created_at)
            if (comment.files != null && comment.files!!.size > 0) {
                val adapter = ImageCommentHorizontalAdapter(itemView.context).apply {
                    // Keeps only the detail URLs whose keys are in comment.files, ordered by the
                    // map's iteration order rather than by the files list.
                    setListData(listImagesDetail.filter { comment.files!!.contains(it.key) }.values.toList())
                }.apply {
                    listener = object : ImageCommentHorizontalAdapter.Listener {
                        override fun onItemClick(position: Int) {
                            // Rebuilt with the same filter at tap time so the tapped index points
                            // at the same image while the map is unchanged.
                            val back: List<String> =
                                listImagesDetail.filter { comment.files!!.contains(it.key) }.values.toList()
                            // Opens a full-screen viewer over the comment's images starting at the
                            // tapped one, loading each through Glide.
                            StfalconImageViewer.Builder<String>(
                                itemView.context,
                                back,
                                object :
                                    ImageLoader<String> {
                                    override fun loadImage(imageView: ImageView, image: String) {
                                        Glide.with(itemView.context).load(image).custom()
                                            .into(imageView)
                                    }
                                })
                                .withHiddenStatusBar(false)
                                .withStartPosition(position)
                                .show()
                        }
                    }
                }
                // A fresh layout manager and adapter are set on every bind, so a reused row never
                // shows another comment's images.
                itemView.recyclerView.apply {
                    layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
                    setAdapter(adapter)
                    visibility = View.VISIBLE
                }
            } else {
                // Hidden rather than emptied so comments without files take no space.
                itemView.recyclerView.visibility = View.GONE
            }

        }
    }

    /**
     * Holds the item_placeholder_comment row shown after the last comment.
     */
    private class LoadingViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        fun showLoading(loading: Boolean) {

        }
    }


    override fun getItemViewType(position: Int): Int {
        return if (dataComments != null && dataComments!!.data != null && dataComments!!.data!!.items != null) {
            // Any position at or past the comment count is the placeholder row; with no data
            // everything is typed as loading, though getItemCount then reports no rows.
            if (position >= dataComments!!.data!!.items!!.size) {
                return VIEW_TYPE_LOADING
            } else
                return VIEW_TYPE_ITEM
        } else {
            return VIEW_TYPE_LOADING
        }
    }
}
