/*
 * Shows a paged list of comments for the fundraiser stored in FundraiserDetailActivity.fundraiser.
 * Pages are loaded through FundraiserDetailViewModel and shown with CommentAdapter. onCreate sets
 * up the observers and the adapter, and onStart then asks for page 1 with the refresh spinner on.
 * The page field records the next page to request: the success handler moves it forward after each
 * page that is not the last, and the adapter's scrollToLastItem callback requests it. The comment
 * bar is hidden when the fundraiser is completed or when no stored profile with an id exists.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import kotlinx.android.synthetic.main.activity_fundraiser_comment.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.changeStatusBarColorRed
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CommentAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CommentListener
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

class FundraiserCommentActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener,CommentListener {
    private val mViewModel by viewModel<FundraiserDetailViewModel>()
    private lateinit var commentAdapter: CommentAdapter
    /**
     * Next page to fetch. It starts at 1, is reset to 1 by onStart and by pull-to-refresh, and
     * only the success handler moves it forward.
     */
    private var page=1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fundraiser_comment)
        changeStatusBarColorRed()

        // This hides the bar for completed fundraisers. onStart may also hide it, but nothing in
        // this class shows it again.
        if(FundraiserDetailActivity.fundraiser.status=="COMPLETED"){
            lnBottom.visibility=View.GONE
        }
        bindViewModel()
        // The adapter starts with empty image maps. The two image streams fill them later.
        initComment(HashMap(),HashMap())
    }

    override fun onStart() {
        super.onStart()
        ivBack.setOnClickListener {
            back()
        }
        // Runs on every onStart. A guest, or a profile with no id, cannot reach the write-comment
        // screen.
        if(GlobalStorage.profile==null){
            lnBottom.visibility=View.GONE
        }
        else{
            if(GlobalStorage.profile!!.id==null){
                lnBottom.visibility=View.GONE
            }

        }
        // Tapping the field opens a separate screen for writing the comment instead of typing
        // here.
        edComment.setOnClickListener {
            startActivity(Intent(this, FundraiserWriteCommentActivity::class.java))
        }

        // post waits until the view is laid out so the spinner can be shown. Because this runs on
        // every onStart, returning from the write screen reloads page 1.
        mSwipeRefreshLayout.post {
            mSwipeRefreshLayout.isRefreshing= true
            page = 1
            mViewModel.getFundraiserComments(FundraiserDetailActivity.fundraiser,1)
        }
    }



    private fun initComment(listImages: HashMap<String,String>, listImagesDetail:HashMap<String,String>){
        commentAdapter= CommentAdapter(listImages,listImagesDetail,null,this)
        val linearLayoutManager = LinearLayoutManager(applicationContext)
        rvComment!!.layoutManager = linearLayoutManager
        rvComment!!.itemAnimator = DefaultItemAnimator()
        rvComment!!.adapter = commentAdapter

    }

    private fun bindViewModel() {
        mSwipeRefreshLayout.setOnRefreshListener(this)

        mViewModel.loading.observe(this, Observer { isLoading ->
            if (isLoading) {
                showLoading()
            } else {
                hideLoading()
            }
        })

        // Both error streams turn the spinner off, so a failed request does not leave it spinning.
        mViewModel.error.observe(this, Observer { e ->
            showSimpleAlert(e.localizedMessage)
            mSwipeRefreshLayout.isRefreshing = false
        })

        mViewModel.errorResId.observe(this, Observer { resId ->
            showSimpleAlert(getString(resId))
            mSwipeRefreshLayout.isRefreshing = false
        })

        disposeBag.add(
            mViewModel.getFundraiserCommentsSuccess
                .subscribe{ response ->
                    if(response!=null&&response.data!=null&& response.data.items!!.isNotEmpty()){
                        rlEmpty.visibility=View.GONE
                        // First page replaces the list, later pages append; the flag tells the adapter whether more pages follow
                        if(page==1&&response.data.total_page==1.0){
                            commentAdapter.setData(response,false)
                            mSwipeRefreshLayout.isRefreshing = false
                        }else if(page==1&&page<response.data.total_page){
                            commentAdapter.setData(response,true)
                            page=response.data.current_page+1
                            mSwipeRefreshLayout.isRefreshing = false
                        }else if(page<response.data.total_page&&page>1){
                            commentAdapter.addData(response,true)
                            page=response.data.current_page+1
                            mSwipeRefreshLayout.isRefreshing = false
                        }else if(page>=response.data.total_page){
                            commentAdapter.addData(response,false)
                            mSwipeRefreshLayout.isRefreshing = false
                        }else
                            mSwipeRefreshLayout.isRefreshing = false

                    }else{
                        // An empty response shows the empty view only for the first page. An empty
                        // later page keeps the list already shown.
                        if(page==1){
                            rlEmpty.visibility=View.VISIBLE
                            tvNodata.text=getString(R.string.no_commemt)
                        }
                        mSwipeRefreshLayout.isRefreshing = false
                    }
                })

        disposeBag.add(
            mViewModel.getImagesCommentFundraiserSuccess
                .subscribe{ listImage ->
                    if(listImage.size>0){
                        commentAdapter.setListImages(listImage)
                    }
                    mSwipeRefreshLayout.isRefreshing = false
                })
        disposeBag.add(
            mViewModel.getImagesCommentDetailFundraiserSuccess
                .subscribe{ listImageDetail->
                    if(listImageDetail.size>0){
                        commentAdapter.setListImagesDetail(listImageDetail)
                    }
                    mSwipeRefreshLayout.isRefreshing = false
                })


    }

    /**
     * The adapter calls this through CommentListener. It requests whatever page the success
     * handler last stored.
     */
    override fun scrollToLastItem() {
        mViewModel.getFundraiserComments(FundraiserDetailActivity.fundraiser,page)
    }

    override fun onClickItem(pos: Int) {
    }

    /**
     * Pull-to-refresh restarts at page 1, so the success handler replaces the list instead of
     * appending to it.
     */
    override fun onRefresh() {
        page=1
        mViewModel.getFundraiserComments(FundraiserDetailActivity.fundraiser,1)
    }

}
