package net.fenvidor.c4p.ui.activity.fundraisers.detail

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.afollestad.viewpagerdots.DotsIndicator
import com.bumptech.glide.Glide
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.functions.Consumer
import java.util.Date
import java.util.HashMap
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.SupportLoginActivity
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.common.views.readmore.ReadMoreView2
import net.fenvidor.c4p.data.remote.model.response.FundraiserCommentsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserDonorsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserLogsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserParticipantsResponse
import net.fenvidor.c4p.data.remote.model.response.Setting
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CampaignManagerAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CircleImageDonorHorizontalAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CircleImageParticipantHorizontalAdapter
import net.fenvidor.c4p.ui.fragment.favorites.fragments.FundraisersInFavoritesFragment

class FundraiserDetailActivity : SupportLoginActivity(), SwipeRefreshLayout.OnRefreshListener,
    YouTubePlayerFullScreenListener {

    companion object {
        /**
         * These live in the companion object, so they outlive any one activity instance and are
         * shared by every open detail screen; opening another fundraiser overwrites them.
         */
        var dataParcitipants: FundraiserParticipantsResponse?=null
        var dataDonors: FundraiserDonorsResponse?=null
        var dataLogs: FundraiserLogsResponse?=null
        var dataComments: FundraiserCommentsResponse?=null
        private var fromMyFundraiser: Boolean = false
        lateinit var fundraiser: Fundraiser
        var listImageComment: HashMap<String, String> = HashMap()
        var listImageLog: HashMap<String, String> = HashMap()
    }

    private var isMark: Boolean  = false
    private var isEnable: Boolean  = false

    private var isManager: Boolean  = false


    private var mAdapterCampaignManager: CampaignManagerAdapter? = null
    private var mAdapterParticipants: CircleImageParticipantHorizontalAdapter? = null
    private var mAdapterDonors: CircleImageDonorHorizontalAdapter? = null

    private var settings: List<Setting>?=null

    // Subscribes to the view model's streams and updates the screen for each result.
    private fun bindViewModel() {
        // Edit mode comes from the shared flag and is set before any stream is observed.
        mViewModel.setEditMode(fromMyFundraiser)

        mViewModel.loading.observe(this, androidx.lifecycle.Observer {
            if (it) showLoading() else hideLoading()
        })

        mViewModel.error.observe(this, androidx.lifecycle.Observer {
            showSimpleAlert(it.localizedMessage)
        })

        mViewModel.errorResId.observe(this, Observer { t -> showSimpleAlert(getString(t)) })

        // A successful report dims the report button to 30% opacity and disables it so it cannot
        // be sent twice.
        disposeBag.add(mViewModel.postReportSuccess.subscribe(Consumer{ response->
            if(response.data!=null){
                (findViewById<LinearLayout>(R.id.lnReport)).setAlpha(0.3f)
                (findViewById<LinearLayout>(R.id.lnReport)).setEnabled(false)
                isReported = true
                DialogUtil.showDialogReportSuccess(this)
            }
        }))

        // The joined state is set before updateButtons runs, because the buttons depend on it. The
        // check-join result follows the same order.
        disposeBag.add(mViewModel.detailAvailable.subscribe {
            setJoined(it)
            updateButtons()
        })

        disposeBag.add(mViewModel.checkReportSuccess.subscribe(Consumer{ response->
            if(response.data!=null && response.data.toString()!="[]" ){
                (findViewById<LinearLayout>(R.id.lnReport)).setAlpha(0.3f)
                (findViewById<LinearLayout>(R.id.lnReport)).setEnabled(false)
                isReported = true
            }else{
                (findViewById<LinearLayout>(R.id.lnReport)).setAlpha(1f)
                (findViewById<LinearLayout>(R.id.lnReport)).setEnabled(true)
                isReported = false
            }
        }))

        disposeBag.add(mViewModel.getFundraiserSuccess.subscribe(Consumer{
            // Every related section is fetched from page 1 each time the fundraiser arrives, so a
            // refresh reloads them all.
            initData(it, true)
            mViewModel.getImagesFundraiser(it.images)
            mViewModel.getFundraiserDonations(it.Id)
            val group = mViewModel.getParentUser()

            // Donors are requested only when there is a parent group. Participants and comments
            // are always requested, with the group's externalId or null.
            if(group!=null){
                mViewModel.getFundraiserDonors(it,1)
            }
            mViewModel.getFundraiserParticipants(it,1,"createdAt","desc", group?.externalId)
            mViewModel.getFundraiserCommentsPublishedByGroup(it,1,"createdAt","desc",group?.externalId)
            mViewModel.getFundraiserCampaignManager(it,1)

            mViewModel.getFundraiserLogs(it,1)

        }))
        disposeBag.add(mViewModel.getImagesFundraiserSuccess.subscribe(Consumer<HashMap<String,String?>>{
            fundraiserVpAdapter.setFullScreenListener(this)
            // The video, if any, uses only the first YouTube entry. Images keep the order of
            // fundraiser.images, and a key missing from the map becomes "" so the page count still
            // matches the image list. A null image list gives no image pages.
            fundraiserVpAdapter.setData(fundraiser.youtube?.firstOrNull(), fundraiser.images?.map { key-> it[key]?:"" }?: listOf())
            // The dots appear only when there is more than one page. For example, one video plus
            // one image gives 2 pages, so the dots are visible.
            if(fundraiserVpAdapter.count>1){
                findViewById<DotsIndicator>(R.id.indicator).visibility=View.VISIBLE
            }else{
                findViewById<DotsIndicator>(R.id.indicator).visibility=View.GONE
            }
            // The limit equals the number of loaded images, so every image page stays in memory
            // instead of being rebuilt while swiping.
            findViewById<ViewPager>(R.id.viewPagerDetailImage).offscreenPageLimit = it.size
            findViewById<DotsIndicator>(R.id.indicator).attachViewPager(findViewById<ViewPager>(R.id.viewPagerDetailImage))
        }))
        disposeBag.add(mViewModel.getFundraiserCommentsSuccess.subscribe(Consumer{
            dataComments = it
            // The sort order requested is "createdAt" descending, so item 0 shown below is the
            // newest comment.
            if(it.data?.items!=null && it.data.items?.size!! >0){
                findViewById<LinearLayout>(R.id.lnInforComment).visibility=View.VISIBLE
                findViewById<TextView>(R.id.tvReadComment).visibility=View.VISIBLE
                findViewById<ReadMoreView2>(R.id.tvDescriptionComment).visibility=View.VISIBLE
                findViewById<TextView>(R.id.tvNodataComment).visibility=View.GONE
                findViewById<TextView>(R.id.tvNameComment).text = it.data.items!![0].blamable_info.created_by.fullName
                findViewById<TextView>(R.id.tvDayComment).text = "Commented "+Utils.getDayAgoFromTime(it.data.items!![0].created_at)
                findViewById<ReadMoreView2>(R.id.tvDescriptionComment).setReadMore(false)
                findViewById<ReadMoreView2>(R.id.tvDescriptionComment).text = it.data.items!![0].comment
                // The singular string is used for a total of exactly 1; every other total,
                // including 0, uses the plural.
                if (it.data.total ==1){
                    findViewById<TextView>(R.id.tvReadComment).text = getString(R.string.read_comment, it.data.total.toString())
                }else{
                    findViewById<TextView>(R.id.tvReadComment).text = getString(R.string.read_comments, it.data.total.toString())
                }

            }else{
                findViewById<LinearLayout>(R.id.lnInforComment).visibility=View.GONE
                findViewById<TextView>(R.id.tvReadComment).visibility=View.GONE
                findViewById<ReadMoreView2>(R.id.tvDescriptionComment).visibility=View.GONE
                findViewById<TextView>(R.id.tvNodataComment).visibility=View.VISIBLE
            }
        })
        )
        disposeBag.add(mViewModel.getImagesCommentFundraiserSuccess.subscribe(Consumer{
            listImageComment = it
            if(listImageComment.size>0){
                // The avatar is looked up by the photo id of the first comment's author. This
                // relies on dataComments already being set by the comments result. When the image
                // map is empty, the avatar is left as it was.
                if(listImageComment[dataComments?.data?.items!![0].blamable_info?.created_by?.photo?.id]!=null){
                    Glide
                        .with(this)
                        .load(listImageComment[dataComments?.data?.items!![0].blamable_info?.created_by?.photo?.id])
                        .centerCrop()
                        .custom()
                        .into(findViewById<CircleImageView>(R.id.ivAvatarComment))
                }else{
                    findViewById<CircleImageView>(R.id.ivAvatarComment).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_avatar_default))
                }
            }
        })
        )

        disposeBag.add(mViewModel.getFundraiserCampaignManagerSuccess.subscribe(Consumer{
            dataCampaignmanagers = it
            if(it.data?.items!=null && it.data.items?.size!! >0){
                // isManager is updated before initData runs again, so the second pass sees the new
                // value.
                isManager = this.isManager(it.data.items!!)
                initData(fundraiser, true)
                mAdapterCampaignManager!!.setData3Item(it, fundraiser.manager, false)
                findViewById<LinearLayout>(R.id.lnInforCampaignManager).visibility=View.VISIBLE
                findViewById<TextView>(R.id.tvReadManager).visibility=View.VISIBLE
                if (it.data.total ==1){
                    findViewById<TextView>(R.id.tvReadManager).text = getString(R.string.read_manager, it.data.total.toString())
                }else{
                    findViewById<TextView>(R.id.tvReadManager).text = getString(R.string.read_managers, it.data.total.toString())
                }
            }else{
                findViewById<LinearLayout>(R.id.lnInforCampaignManager).visibility=View.GONE
                findViewById<TextView>(R.id.tvReadManager).visibility=View.GONE
            }
        })
        )

        disposeBag.add(mViewModel.getImagesCampaignManagerFundraiserSuccess.subscribe(Consumer{

            listImageCampaignmanager = it
            if(listImageCampaignmanager.size>0){
                mAdapterCampaignManager!!.setListImages(it)
            }
        })
        )

        disposeBag.add(mViewModel.getFundraiserLogsSuccess.subscribe(Consumer{
            dataLogs = it
            if(it.data?.items!=null && it.data.items?.size!! >0){
                findViewById<LinearLayout>(R.id.lnInforLogs).visibility=View.VISIBLE
                findViewById<TextView>(R.id.tvReadLog).visibility=View.VISIBLE
                findViewById<ReadMoreView2>(R.id.tvDescriptionLog).visibility=View.VISIBLE
                findViewById<TextView>(R.id.tvNodataUpdate).visibility=View.GONE
                findViewById<TextView>(R.id.tvNameLog).text = dataLogs?.data?.items!![0].blamable_info?.created_by?.first_name+" "+ dataLogs?.data?.items!![0].blamable_info?.created_by?.last_name
                findViewById<TextView>(R.id.tvDayLogs).text = "Updated "+Utils.getDayAgoFromTime(dataLogs?.data?.items!![0].created_at)
                findViewById<ReadMoreView2>(R.id.tvDescriptionLog).setReadMore(false)
                findViewById<ReadMoreView2>(R.id.tvDescriptionLog).text = dataLogs?.data?.items!![0].content

                if (it.data.total ==1){
                    findViewById<TextView>(R.id.tvReadLog).text = getString(R.string.read_log, dataLogs?.data?.total.toString())
                }else{
                    findViewById<TextView>(R.id.tvReadLog).text = getString(R.string.read_logs, dataLogs?.data?.total.toString())
                }
            }else{
                findViewById<LinearLayout>(R.id.lnInforLogs).visibility=View.GONE
                findViewById<TextView>(R.id.tvReadLog).visibility=View.GONE
                findViewById<ReadMoreView2>(R.id.tvDescriptionLog).visibility=View.GONE
                findViewById<TextView>(R.id.tvNodataUpdate).visibility=View.VISIBLE
            }
        })
        )

        disposeBag.add(mViewModel.getImagesLogFundraiserSuccess.subscribe(Consumer{
            listImageLog = it
            if(listImageLog.size>0){
                if(listImageLog[dataLogs!!.data!!.items!![0].blamable_info?.created_by?.photo?.id]!=null){
                    Glide
                        .with(this)
                        .load(listImageLog[dataLogs!!.data!!.items!![0].blamable_info?.created_by?.photo?.id])
                        .centerCrop()
                        .custom()
                        .into(findViewById<CircleImageView>(R.id.ivAvatarLog))
                }else{
                    findViewById<CircleImageView>(R.id.ivAvatarLog).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_avatar_default))
                }
            }
        })
        )

        disposeBag.add(mViewModel.getFundraiserDonorsSuccess.subscribe(Consumer{
            dataDonors = it
            if(it.data!!.items!=null && it.data.items?.size!! >0){
                findViewById<LinearLayout>(R.id.lnDonor).visibility=View.VISIBLE
                findViewById<TextView>(R.id.tvReadDonors).visibility=View.VISIBLE
                findViewById<TextView>(R.id.tvNodataDonor).visibility=View.GONE
                // The donor time uses its own day-ago formatter on the first item's
                // last_donated_time.
                findViewById<TextView>(R.id.tvDayDonor).text = "Last donation "+Utils.getDayAgoFromTimeDonor(it.data.items!![0].last_donated_time)
            }else{
                findViewById<LinearLayout>(R.id.lnDonor).visibility=View.GONE
                findViewById<TextView>(R.id.tvReadDonors).visibility=View.GONE
                findViewById<TextView>(R.id.tvNodataDonor).visibility=View.VISIBLE
            }
        })
        )
        disposeBag.add(mViewModel.getFundraiserDonationsSuccess.subscribe(Consumer{
            if(it!=null && it.data!=null){
                if(it.data!!.total==1){
                    findViewById<TextView>(R.id.tvReadDonors).text = getString(R.string.read_donor, it.data!!.total.toString())
                }else{
                    findViewById<TextView>(R.id.tvReadDonors).text = getString(R.string.read_donors, it.data!!.total.toString())
                }
            }
        })
        )

        disposeBag.add(mViewModel.getFundraiserParticipantsSuccess.subscribe(Consumer{
            // The pull-to-refresh spinner stops only when the participants result arrives, not
            // when the other sections finish.
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutDetails).isRefreshing = false
            dataParcitipants = it

            if(it.data?.items!=null && it.data.items?.size!! >0){
                findViewById<LinearLayout>(R.id.lnParticipant).visibility=View.VISIBLE
                findViewById<TextView>(R.id.tvReadParticipants).visibility=View.VISIBLE
                findViewById<TextView>(R.id.tvNodataParticipant).visibility=View.GONE
                findViewById<TextView>(R.id.tvDayParcitipant).text = "Last joined "+Utils.getDayAgoFromTime(it.data!!.items!!.first().createdAt)
                if (it.data.total==1){
                    findViewById<TextView>(R.id.tvReadParticipants).text = getString(R.string.read_participant, it.data.total.toString())
                }else{
                    findViewById<TextView>(R.id.tvReadParticipants).text = getString(R.string.read_participants, it.data.total.toString())
                }
            }else{
                findViewById<LinearLayout>(R.id.lnParticipant).visibility=View.GONE
                findViewById<TextView>(R.id.tvReadParticipants).visibility=View.GONE
                findViewById<TextView>(R.id.tvNodataParticipant).visibility=View.VISIBLE
            }
        })
        )

        disposeBag.add(mViewModel.getImagesDonorFundraiserSuccess.subscribe(Consumer{
            listImageDonor = it
            if(listImageDonor.size>0){
                // This needs dataDonors from the donors result to have arrived first. With no
                // images, the items are still passed with an empty map.
                mAdapterDonors!!.setListData(it,dataDonors!!.data!!.items!!)
            }else{
                mAdapterDonors!!.setListData(HashMap<String, String>(),dataDonors!!.data!!.items!!)
            }
        })
        )

        disposeBag.add(mViewModel.getImagesParticipantFundraiserSuccess.subscribe(Consumer{
            listImageParticipant = it
            if(listImageParticipant.size>0){
                // This needs dataParcitipants from the participants result to have arrived first.
                mAdapterParticipants!!.setListData(it,dataParcitipants!!.data!!.items!!)
            }else{
                mAdapterParticipants!!.setListData(HashMap<String, String>(),dataParcitipants!!.data!!.items!!)
            }
        })
        )

        disposeBag.add(mViewModel.getFundraiserCheckJoinSuccess.subscribe(Consumer {
            setJoined(it)
            updateButtons()
        }))

        disposeBag.add(mViewModel.postFundraiserJoinSuccess.subscribe(Consumer {
            // lastJoinedAt is stamped on every emission, whether the join result is true or not.
            fundraiser.statistic?.lastJoinedAt = Utils.apiStringFromDate(Date())
            if(it == true){
                setJoined(true)
                // After a successful join, participants reload from page 1 with no group id, so
                // the new participant shows up.
                mViewModel.getFundraiserParticipants(fundraiser,1,"createdAt","desc",null)
            }
            updateButtons()
            // The success dialog is shown for every emission. The callback reloads the group's
            // fundraisers, newest first, from page 1.
            DialogUtil.showDialogJoinSuccess(this,settings){
                mViewModel.getFundraisersInGroup(null,1, "createdAt", "desc",null,null)
            }
        }))

        disposeBag.add(mViewModel.favorites.subscribe(Consumer {
            // A non-empty result marks this fundraiser as a favorite and sets isEnable, which
            // changes how a later favorite change updates the shared list.
            if(it.isNotEmpty()){
                findViewById<ImageView>(R.id.ivFavorite).setImageResource(R.drawable.ic_heart)
                isMark = true
                isEnable = true
            }else{
                findViewById<ImageView>(R.id.ivFavorite).setImageResource(R.drawable.ic_heart_1)
                isMark=false
            }
        }))

        disposeBag.add(mViewModel.changeFavorites.subscribe(Consumer {
            if(it == true){
                isMark = true

                // When isEnable is set, the shared marked list is cleared, so after the add below
                // it holds just this fundraiser.
                if (isEnable){
                    FundraisersInFavoritesFragment.markedFundraisers.clear()
                }
                findViewById<ImageView>(R.id.ivFavorite).setImageResource(R.drawable.ic_heart)
                FundraisersInFavoritesFragment.markedFundraisers.add(fundraiser)
                // Each pass overwrites statistic, so the value from the last item in the list is
                // the one kept.
                for(item in FundraisersInFavoritesFragment.markedFundraisers){
                    fundraiser.statistic=item.statistic
                }
            }
        }))
        disposeBag.add(mViewModel.changeUnFavorites.subscribe(Consumer {
            if(it == true){
                isMark = false

                findViewById<ImageView>(R.id.ivFavorite).setImageResource(R.drawable.ic_heart_1)
                // Unmarking empties the whole shared marked list, not just this fundraiser, and
                // adds this fundraiser to the shared fundraisers list.
                FundraisersInFavoritesFragment.markedFundraisers.clear()
                FundraisersInFavoritesFragment.fundraisers.add(fundraiser)

            }
        }))

        disposeBag.add(mViewModel.fundraiser.subscribe(Consumer {
            // Only a "LIVE" status shows Complete. Publish and Submit for Approval are hidden in
            // both branches. INVISIBLE keeps their layout space so the row does not shift.
            if(it.data?.status=="LIVE"){
                findViewById<LinearLayout>(R.id.lnPublish).visibility =View.INVISIBLE
                findViewById<LinearLayout>(R.id.lnSubmitForApproval).visibility =View.INVISIBLE
                findViewById<LinearLayout>(R.id.lnComplete).visibility =View.VISIBLE
            }
            else{
                findViewById<LinearLayout>(R.id.lnPublish).visibility =View.INVISIBLE
                findViewById<LinearLayout>(R.id.lnComplete).visibility =View.INVISIBLE
                findViewById<LinearLayout>(R.id.lnSubmitForApproval).visibility =View.INVISIBLE
            }
            // Any status update triggers a full reload of the screen's data.
            onRefresh()
        }))

        disposeBag.add(mViewModel.postShareFundraiserId.subscribe { })

        // Settings stay null until this emits. The join dialog receives whatever value is held at
        // that moment.
        disposeBag.add(mViewModel.settings.subscribe {
            settings = it
        })

    }
}
