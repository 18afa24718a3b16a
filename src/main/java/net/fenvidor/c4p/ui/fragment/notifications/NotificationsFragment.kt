/*
 * Shows notifications as a paged list in a RecyclerView whose backing list, mItems, is owned here
 * and shared with NotificationsAdapter. onViewCreated sets up the views, then subscribes to the
 * view model, then starts a refresh. The view model's clear, notifications and
 * changedNotifications streams each change mItems and then notify the adapter. Pull-to-refresh
 * starts again from offset 0, and reaching the last row asks for the next page at offset
 * mItems.size. Tapping a row opens the detail screen, and each resume marks as read any listed
 * item whose id is in readIds.
 */
package net.fenvidor.c4p.ui.fragment.notifications

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import kotlinx.android.synthetic.main.fragment_notifications.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.fragment.HomeChildFragment
import net.fenvidor.c4p.common.RemoteNotification
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.data.remote.model.response.notifications.C4PNotification
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.activity.notifications.NotificationDetailActivity
import net.fenvidor.c4p.ui.fragment.notifications.adapter.NotificationsAdapter
import org.koin.androidx.viewmodel.ext.android.getViewModel

class NotificationsFragment : HomeChildFragment() {

    private lateinit var mAdapter: NotificationsAdapter
    internal val mViewModel: NotificationsViewModel by lazy {
        getViewModel<NotificationsViewModel>()
    }
    /**
     * The adapter is given this same list instance, so every change here must be followed by an
     * adapter notify call before the rows redraw.
     */
    internal val mItems: MutableList<C4PNotification> = ArrayList()

    companion object {
        const val TAG = "NotificationsFragment"
        fun newInstance(): NotificationsFragment {
            return NotificationsFragment()
        }

        // This list lives in the companion, so it is shared by every instance of the fragment;
        // onResume checks listed ids against it.
        val readIds: MutableList<String> = ArrayList()
    }

    //region LifeCycle
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        // This has to run after initViews, because the observers call mAdapter, which is lateinit
        // and only assigned there.
        bindViewModel()
        mViewModel.refresh()
        (activity as? HomeActivity)?.refreshNotificationsNumber()
    }
    //endregion

    //region Init
    private fun initViews() {
        swipeRefreshLayout.setOnRefreshListener {
            // The spinner is hidden right away, so it does not follow the view model's loading
            // flag.
            swipeRefreshLayout.isRefreshing = false
            mViewModel.refresh()
            (activity as? HomeActivity)?.refreshNotificationsNumber()
        }
        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        mAdapter = NotificationsAdapter(mItems)
        mAdapter.setListener(object : NotificationsAdapter.Listener {
            override fun onClickItem(position: Int) {
                activity!!.let {
                    Intent(it, NotificationDetailActivity::class.java).apply {
                        // The detail screen gets the whole item as JSON under "DATA", with its id
                        // also passed separately.
                        putExtra("DATA", Gson().toJson(mItems[position]))
                        putExtra(RemoteNotification.NOTIFICATION_ID_PARAM, mItems[position].id)
                        startActivity(this)
                    }
                }
            }

            override fun onScrollToLastItem() {
                // The current row count is used as the offset, so after two full pages of 20 rows
                // the next request asks for offset 40.
                mViewModel.loadMore(mItems.size)
            }

            override fun shouldShowEmpty(show: Boolean) {
                // The visibility change is posted to the view's message queue, so it runs after
                // the current pass and not during the adapter callback.
                lnNoItems.post {
                    lnNoItems.visibility = if (show) View.VISIBLE else View.GONE
                }
            }
        })
        recyclerView.adapter = mAdapter
    }
    //endregion

    //region Data Binding
    private fun bindViewModel() {
        mViewModel.error.observe(this, Observer {
            DialogUtil.showDialogError(activity!!, it.localizedMessage.orEmpty())
        })
        mViewModel.errorResId.observe(this, Observer {
            DialogUtil.showDialogError(activity!!, getString(it))
        })
        mViewModel.notifications.observe(this, Observer {
            // Each page is appended. A refresh empties the list only because the clear event runs
            // first.
            mItems.addAll(it)
            mAdapter.notifyDataSetChanged()
        })
        mViewModel.clear.observe(this, Observer {
            mItems.clear()
            mAdapter.notifyDataSetChanged()
        })
        mViewModel.canLoadMore.observe(this, Observer { canLoadMore ->
            mAdapter.setCanLoadMore(canLoadMore)
        })
        mViewModel.changedNotifications.observe(this, Observer { changedNotifications ->
            changedNotifications.forEach { changedNotification ->
                val index = mItems.indexOfFirst { it.id == changedNotification.id }
                // A known id replaces its row in place. An unknown id is inserted at the top, one
                // at a time, so if new items A then B arrive in that order, B ends up above A.
                if (index >= 0) {
                    mItems[index] = changedNotification
                    mAdapter.notifyItemChanged(index)
                } else {
                    mItems.add(0, changedNotification)
                    mAdapter.notifyItemInserted(0)
                    recyclerView.scrollToPosition(0)
                }
            }
            (activity as? HomeActivity)?.refreshNotificationsNumber()
        })
    }
    //endregion

    fun checkNewNotifications() {
        mViewModel.checkNew()
    }

    override fun onResume() {
        super.onResume()
        // Read flags that were recorded in readIds while this screen was away are applied on
        // return, and only rows that actually change are redrawn.
        for (index in 0 until mItems.size) {
            if (NotificationsFragment.readIds.contains(mItems[index].id) && mItems[index].read == false) {
                mItems[index].read = true
                mAdapter.notifyItemChanged(index)
            }
        }
    }
}
