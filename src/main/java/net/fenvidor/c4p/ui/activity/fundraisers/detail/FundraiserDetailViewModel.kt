/*
 * Drives the fundraiser detail screen: each public method starts one Rx request through
 * Repository, FileUrlProvider or a settings or export call, and a private handler turns the result
 * into a value on one of the PublishSubject fields or into the loading, error or errorResId state
 * taken from BaseViewModel. Every subscription goes into disposeBag, and onCleared clears it, so
 * handlers stop running once the ViewModel is gone. Most list handlers chain a second request:
 * they collect the photo or file ids found on the page and ask FileUrlProvider for their urls,
 * which come out on a matching image subject. Because the outputs are PublishSubjects, the view
 * must subscribe before it calls a method, or it misses the result. The keyword and isEditMode
 * fields are set from outside and change how getUsers and getFundraiserDetail build their
 * requests.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.detail

import android.net.Uri

import io.reactivex.subjects.PublishSubject

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.common.UploadFolder
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.remote.model.request.AddCampaignManagerRequest
import net.fenvidor.c4p.data.remote.model.request.CommentRequest
import net.fenvidor.c4p.data.remote.model.request.ExportFundraiserStatRequest
import net.fenvidor.c4p.data.remote.model.request.FavoritesRequest
import net.fenvidor.c4p.data.remote.model.request.LogRequest
import net.fenvidor.c4p.data.remote.model.request.ReportDataRequest
import net.fenvidor.c4p.data.remote.model.request.UpdateStatusRequest
import net.fenvidor.c4p.data.remote.model.response.AddCampaignManagerResponse
import net.fenvidor.c4p.data.remote.model.response.DonationsResponse
import net.fenvidor.c4p.data.remote.model.response.FileUrlsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserCampaignManagerResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserCommentResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserCommentsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserDonorsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserLogResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserLogsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserParticipantsResponse
import net.fenvidor.c4p.data.remote.model.response.JoinFundraiserResponse
import net.fenvidor.c4p.data.remote.model.response.RemoveCampaignManagerResponse
import net.fenvidor.c4p.data.remote.model.response.ReportDataResponse
import net.fenvidor.c4p.data.remote.model.response.Setting
import net.fenvidor.c4p.data.remote.model.response.UsersResponse
import net.fenvidor.c4p.data.remote.model.response.favorites.FavoritesMarkResponse
import net.fenvidor.c4p.data.remote.model.response.favorites.FavoritesResponse
import net.fenvidor.c4p.data.remote.model.response.favorites.FavoritesUnmarkResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserDetailResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraisersResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.UpdateStatusRespone
import net.fenvidor.c4p.data.remote.service.FileUrlProvider
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserParticipantActivity

/**
 * Holds no screen state beyond keyword and isEditMode; everything else flows through the subjects
 * below, and methods may be called in any order because each request is independent.
 */
class FundraiserDetailViewModel : BaseViewModel() {
    /**
     * Resolved from the Koin container when the ViewModel is constructed, so Koin must already be
     * started with a Repository binding at that point.
     */
    private val repository: Repository = getKoin().get()
    /**
     * Search text for getUsers; null is sent as an empty string.
     */
    var keyword : String? = null
    /**
     * When true, getFundraiserDetail ignores its useCache argument and always asks the repository
     * not to use the cache.
     */
    var isEditMode : Boolean = false

    /**
     * Each output below is a PublishSubject: a value reaches only observers subscribed at the
     * moment of onNext and is never replayed, so a view that subscribes late, for example after
     * being recreated, gets only later results.
     */
    val getFundraiserSuccess = PublishSubject.create<Fundraiser>()!!
    val getFundraiserCommentsSuccess = PublishSubject.create<FundraiserCommentsResponse>()!!
    val getFundraiserCampaignManagerSuccess = PublishSubject.create<FundraiserCampaignManagerResponse>()!!
    val getFundraiserLogsSuccess = PublishSubject.create<FundraiserLogsResponse>()!!
    val getFundraiserDonorsSuccess = PublishSubject.create<FundraiserDonorsResponse>()!!
    val getFundraiserDonationsSuccess = PublishSubject.create<DonationsResponse>()!!
    val getFundraiserParticipantsSuccess = PublishSubject.create<FundraiserParticipantsResponse>()!!
    val getFundraiserCheckJoinSuccess = PublishSubject.create<Boolean>()!!
    val postFundraiserJoinSuccess = PublishSubject.create<Boolean>()!!
    /**
     * The image subjects carry the map that FileUrlProvider.getUrls emits for the ids asked; each
     * subject belongs to one section of the screen, so results for comments, logs, donors and so
     * on never mix.
     */
    val getImagesFundraiserSuccess = PublishSubject.create<HashMap<String, String>>()!!
    val getImagesCommentFundraiserSuccess = PublishSubject.create<HashMap<String, String>>()!!
    val getImagesCommentDetailFundraiserSuccess = PublishSubject.create<HashMap<String, String>>()!!
    val getImagesLogFundraiserSuccess = PublishSubject.create<HashMap<String, String>>()!!
    val getImagesLogDetailFundraiserSuccess = PublishSubject.create<HashMap<String, String>>()!!
    val getImagesDonorFundraiserSuccess = PublishSubject.create<HashMap<String, String>>()!!
    val getImagesDonationFundraiserSuccess = PublishSubject.create<HashMap<String, String>>()!!
    val getImagesParticipantFundraiserSuccess = PublishSubject.create<HashMap<String, String>>()!!
    val getImagesUserFundraiserSuccess = PublishSubject.create<HashMap<String, String>>()!!
    val getImagesCampaignManagerFundraiserSuccess = PublishSubject.create<HashMap<String, String>>()!!

    /**
     * Receives the repository's answer to updateFundraiserStatus and updateStatus, as it arrives
     * with no checks.
     */
    val fundraiser = PublishSubject.create<UpdateStatusRespone>()!!
    val postWriteCommentSuccess = PublishSubject.create<FundraiserCommentResponse>()!!
    val postWriteLogSuccess = PublishSubject.create<FundraiserLogResponse>()!!
    val postReportSuccess = PublishSubject.create<ReportDataResponse>()!!
    val checkReportSuccess = PublishSubject.create<ReportDataResponse>()!!
    /**
     * Emits the list from checkFavorites, or an empty list when the response has no data.
     */
    val favorites = PublishSubject.create<List<String>>()!!
    val changeUnFavorites = PublishSubject.create<Boolean?>()!!
    val changeFavorites = PublishSubject.create<Boolean?>()!!
    /**
     * Shared by uploadImages and uploadImagesLogs, so an observer cannot tell from the value which
     * of the two produced it; an empty map means no images were given.
     */
    val uploadImagesSuccess = PublishSubject.create<HashMap<String, String>>()!!
    /**
     * Emits only 200 or 204, taken from the status code that postShareFundraiserId gets back.
     */
    val postShareFundraiserId = PublishSubject.create<Int>()!!
    /**
     * true when getFundraiserDetail returned data; false when the response had no data or the
     * request failed.
     */
    val detailAvailable = PublishSubject.create<Boolean>()!!
    val settings = PublishSubject.create<List<Setting>>()!!
    val exportSuccess = PublishSubject.create<Boolean>()!!
    val getUserSuccess = PublishSubject.create<UsersResponse>()!!
    val removeCampaignManagerSuccess = PublishSubject.create<Boolean>()!!
    val addCampaignManagerSuccess = PublishSubject.create<Boolean>()!!

    /**
     * A function and a property may share a name in Kotlin; this one starts the request, and the
     * property of the same name carries the result from onSuccessShareId.
     */
    fun postShareFundraiserId(id: String) {
        val disposable  = repository.postShareFundraiserId(id)
        disposable
            .subscribe(this::onSuccessShareId, this::onError)
            .also {
                // Adding the subscription to disposeBag is what lets onCleared cancel it; every
                // request method below does the same.
                disposeBag.add(it)
            }
    }

    /**
     * Failures go to onGetFundraiserError instead of onError, so a failed detail load shows up as
     * detailAvailable false and not as an error message.
     */
    fun getFundraiserDetail(id: String, useCache: Boolean, modifiedAt : String) {
        // Edit mode never uses the cache
        val disposable = repository.getFundraiserDetail(id,if (isEditMode) false else useCache, modifiedAt)
        disposable
            .subscribe(this::onSuccess, this::onGetFundraiserError)
            .also {
                disposeBag.add(it)
            }
    }

    /**
     * The paging methods below send the id, a timestamp in whole seconds built from the
     * fundraiser's statistic, and the page; only the statistic field differs from method to
     * method.
     */
    fun getFundraiserComments(fundraiser: Fundraiser, page: Int) {
        // A null statistic or field becomes "", and a date the parser cannot read falls back to 0,
        // so the result is then "0"; a parsed time of 1700000000123 ms becomes "1700000000",
        // because integer division drops the milliseconds.
        val lastCommentTimeInSecondString =
            ((Utils.dateFromApiString(fundraiser.statistic?.lastCommentedAt ?: "")?.time ?: 0L) / 1000).toString()
        val disposable = repository.getFundraiserComment(fundraiser.id, lastCommentTimeInSecondString, page)
        disposable
            .subscribe(this::onSuccessComment, this::onError)
            .also {
                disposeBag.add(it)
            }
    }

    /**
     * Builds its timestamp from lastCommentedAt, like getFundraiserComments, and passes the result
     * to onSuccessCampaignManager.
     */
    fun getFundraiserCampaignManagers(fundraiser: Fundraiser, page: Int) {
        val lastCommentTimeInSecondString =
            ((Utils.dateFromApiString(fundraiser.statistic?.lastCommentedAt ?: "")?.time ?: 0L) / 1000).toString()
        val disposable = repository.getFundraiserCampaignManager(fundraiser.id, lastCommentTimeInSecondString, page)
        disposable
            .subscribe(this::onSuccessCampaignManager, this::onError)
            .also {
                disposeBag.add(it)
            }
    }

    /**
     * The timestamp comes from lastUpdatePostedAt, the statistic that belongs to logs.
     */
    fun getFundraiserLogs(fundraiser: Fundraiser, page: Int) {
        val lastLogTimeInSecondString =
            ((Utils.dateFromApiString(fundraiser.statistic?.lastUpdatePostedAt ?: "")?.time ?: 0L) / 1000).toString()
        val disposable = repository.getFundraiserLogs(fundraiser.id, lastLogTimeInSecondString, page)
        disposable
            .subscribe(this::onSuccessLogs, this::onError)
            .also {
                disposeBag.add(it)
            }
    }

    /**
     * The timestamp comes from lastDonationAt; orderBy and orderType go to the repository
     * unchanged.
     */
    fun getFundraiserDonors(fundraiser: Fundraiser, page: Int, orderBy : String, orderType : String) {
        val lastLogTimeInSecondString =
            ((Utils.dateFromApiString(fundraiser.statistic?.lastDonationAt ?: "")?.time ?: 0L) / 1000).toString()
        val disposable = repository.getFundraiserDonor(fundraiser.id, lastLogTimeInSecondString, page, orderBy, orderType)
        disposable
            .subscribe(this::onSuccessDonor, this::onError)
            .also {
                disposeBag.add(it)
            }
    }

    /**
     * Uses the same lastDonationAt timestamp as getFundraiserDonors and adds a status filter,
     * which may be null.
     */
    fun getFundraiserDonation(fundraiser: Fundraiser, page: Int, orderBy : String, orderType : String, status : String?) {
        val lastLogTimeInSecondString =
            ((Utils.dateFromApiString(fundraiser.statistic?.lastDonationAt ?: "")?.time ?: 0L) / 1000).toString()
        val disposable =
            repository.getFundraiserDonation(fundraiser.id, lastLogTimeInSecondString, page, orderBy, orderType, status)
        disposable
            .subscribe(this::onSuccessDonation, this::onError)
            .also {
                disposeBag.add(it)
            }
    }

    /**
     * The timestamp comes from lastJoinedAt; the third repository argument is always null here,
     * and enabled may be null.
     */
    fun getFundraiserParticipants(fundraiser: Fundraiser, page: Int, orderBy: String, orderType: String, enabled : Boolean?) {
        val lastLogTimeInSecondString =
            ((Utils.dateFromApiString(fundraiser.statistic?.lastJoinedAt ?: "")?.time ?: 0L) / 1000).toString()
        val disposable =
            repository.getFundraiserParticipant(fundraiser.id, lastLogTimeInSecondString,null, page, orderBy, orderType, enabled)
        disposable
            .subscribe(this::onSuccessParticipant, this::onError)
            .also {
                disposeBag.add(it)
            }
    }

    /**
     * Same request as getFundraiserParticipants, except the timestamp argument joins two second
     * counts with '_' and prefers the shared FundraiserParticipantActivity.lastUpdateAt over the
     * fundraiser's own lastJoinedAt.
     */
    fun getFundraiserParticipants2(fundraiser: Fundraiser, page: Int, orderBy: String, orderType: String, enabled : Boolean?) {
        var lastJoinedAt = FundraiserParticipantActivity.lastUpdateAt
        // The activity's value wins whenever it is non-null; the fundraiser statistic is only the
        // fallback.
        if (lastJoinedAt == null) {
            lastJoinedAt = fundraiser.statistic?.lastJoinedAt
        }
        val lastJoinedTime = Utils.dateFromApiString(lastJoinedAt ?: "")
        val lastDonationAt = fundraiser.statistic?.lastDonationAt ?: ""
        val lastDonationTime = Utils.dateFromApiString(lastDonationAt)
        // Last join and last donation times in seconds, joined by '_'
        val lastUpdateAtFormatted = "${(lastJoinedTime?.time ?: 0L) / 1000}_${(lastDonationTime?.time ?: 0L) / 1000}"
        val disposable =
            repository.getFundraiserParticipant(fundraiser.id, lastUpdateAtFormatted,null, page, orderBy, orderType, enabled)
        disposable
            .subscribe(this::onSuccessParticipant, this::onError)
            .also {
                disposeBag.add(it)
            }
    }

    /**
     * Sets loading before the request; onSuccessRemoveCampaignManager or onError clears it.
     */
    fun patchRemoveCampaignManager(id: String, userId : String) {
        loading.value = true
        val disposable = repository.patchRemoveCampaignManager(id, userId)
        disposable
            .subscribe(this::onSuccessRemoveCampaignManager, this::onError)
            .also {
                disposeBag.add(it)
            }
    }

    /**
     * The request object is passed through unchanged; onSuccessAddCampaignManager treats only code
     * 200 as success.
     */
    fun postAddCampaignManager(id: String, request : AddCampaignManagerRequest) {
        loading.value = true
        val disposable = repository.postAddCampaignManager(id, request)
        disposable
            .subscribe(this::onSuccessAddCampaignManager, this::onError)
            .also {
                disposeBag.add(it)
            }
    }

    /**
     * Shows loading until onSuccessJoin or onError runs; success is reported on
     * postFundraiserJoinSuccess.
     */
    fun postJoinFundraiser(id: String) {
        loading.value = true
        val disposable = repository.postJoinFundraiser(id)
        disposable
            .subscribe(this::onSuccessJoin, this::onError)
            .also {
                disposeBag.add(it)
            }
    }

    /**
     * Calls getMyFundraiser with fixed arguments, among them "participant" and a one-item list
     * holding id; onSuccessCheckJoin then reads any returned item as "joined".
     */
    fun getFundraiserCheckStatusJoin(id: String, userId: String?) {
        val disposable = repository.getMyFundraiser(
            1,
            1,
            "",
            "participant",
            listOf(id),
            false,
            LinkedHashMap()
        )
        disposable
            .subscribe(this::onSuccessCheckJoin, this::onError)
            .also {
                disposeBag.add(it)
            }
    }

    /**
     * Shows loading until onPostCommentSuccess or onError runs; a response without data is turned
     * into an error from the server's first message.
     */
    fun postFundraiserComment(commentRequest: CommentRequest) {
        loading.value = true
        val disposable = repository.postFundraiserComment(commentRequest)
        disposable
            .subscribe(this::onPostCommentSuccess, this::onError)
            .also {
                disposeBag.add(it)
            }
    }

    /**
     * Works like postFundraiserComment, but for logs, and answers on postWriteLogSuccess.
     */
    fun postFundraiserLog(logRequest: LogRequest) {
        loading.value = true
        val disposable = repository.postFundraiserLog(logRequest)
        disposable
            .subscribe(this::onPostLogSuccess, this::onError)
            .also {
                disposeBag.add(it)
            }
    }

    /**
     * Does not touch loading, so the view gets no progress state for this request.
     */
    fun postFundraiserReport(reportRequest: ReportDataRequest) {
        val disposable = repository.postFundraiserReport(reportRequest)
        disposable
            .subscribe(this::onPostReportSuccess, this::onError)
            .also {
                disposeBag.add(it)
            }
    }

    /**
     * The ids argument is passed on as a single string; the answer comes on checkReportSuccess,
     * and a response without data becomes an error.
     */
    fun checkReport(ids: String) {
        val disposable = repository.checkReport(ids)
        disposable
            .subscribe(this::onCheckReportSuccess, this::onError)
            .also {
                disposeBag.add(it)
            }
    }

    /**
     * Errors go to onUpdateError; success is passed through to the fundraiser subject with no
     * check of the response body.
     */
    fun updateFundraiserStatus(id: String,request: UpdateStatusRequest) {
        val disposable = repository.updateFundraiserStatus(id,request)
        disposable
            .subscribe(this::onUpdateSuccess, this::onUpdateError)
            .also {
                disposeBag.add(it)
            }
    }

    /**
     * Called by onSuccess with the fundraiser's image ids; the result goes to
     * getImagesFundraiserSuccess.
     */
    fun getImageByIds(ids : List<String>){
        val disposable = FileUrlProvider.instance.getUrls(ids)
        disposable
            .subscribe(this::onGetImageSuccess,this::onError)
            .also { disposeBag.add(it) }

    }

    /**
     * This and the image methods that follow make the same FileUrlProvider.getUrls call; each one
     * differs only in the handler, and so in which image subject receives the map.
     */
    fun getListImageComment(ids : List<String>){
        val disposable = FileUrlProvider.instance.getUrls(ids)
        disposable
            .subscribe(this::onGetImagesCommentSuccess,this::onError)
            .also { disposeBag.add(it) }
    }

    fun getListImageCampaignManager(ids : List<String>){
        val disposable = FileUrlProvider.instance.getUrls(ids)
        disposable
            .subscribe(this::onGetImagesCampaignManagerSuccess,this::onError)
            .also { disposeBag.add(it) }
    }

    fun getListImageDetailComment(ids : List<String>){
        val disposable = FileUrlProvider.instance.getUrls(ids)
        disposable
            .subscribe(this::onGetImagesCommentDetailSuccess,this::onError)
            .also { disposeBag.add(it) }
    }

    fun getListImageLog(ids : List<String>){
        val disposable = FileUrlProvider.instance.getUrls(ids)
        disposable
            .subscribe(this::onGetImagesLogSuccess,this::onError)
            .also { disposeBag.add(it) }
    }

    fun getListImageDetailLog(ids : List<String>){
        val disposable = FileUrlProvider.instance.getUrls(ids)
        disposable
            .subscribe(this::onGetImagesLogDetailSuccess,this::onError)
            .also { disposeBag.add(it) }
    }

    fun getListImageDonor(ids : List<String>){
        val disposable = FileUrlProvider.instance.getUrls(ids)
        disposable
            .subscribe(this::onGetImagesDonorSuccess,this::onError)
            .also { disposeBag.add(it) }
    }

    fun getListImageDonation(ids : List<String>){
        val disposable = FileUrlProvider.instance.getUrls(ids)
        disposable
            .subscribe(this::onGetImagesDonationSuccess,this::onError)
            .also { disposeBag.add(it) }
    }

    fun getListImageParticipant(ids : List<String>){
        val disposable = FileUrlProvider.instance.getUrls(ids)
        disposable
            .subscribe(this::onGetImagesParticipantSuccess,this::onError)
            .also { disposeBag.add(it) }
    }

    fun getListImageUser(ids : List<String>){
        val disposable = FileUrlProvider.instance.getUrls(ids)
        disposable
            .subscribe(this::onGetImagesUserSuccess,this::onError)
            .also { disposeBag.add(it) }
    }

    /**
     * When ids is empty no request is made, so favorites emits nothing for that call.
     */
    fun checkFavorites(request: FavoritesRequest) {
        if (request.ids.size > 0) {
            val disposable = repository.checkFavorites(request)
            disposable
                .subscribe(this::onSuccessFavorite, this::onError)
                .also { disposeBag.add(it) }
        }
    }

    /**
     * The result comes on changeUnFavorites as true when the response map has any key.
     */
    fun unMarkFavorites(request: FavoritesRequest) {
        val disposable = repository.unmarkFavorites(request)
        disposable
            .subscribe(this::onSuccessUnMarkFavorite, this::onError)
            .also {
                disposeBag.add(it)
            }
    }

    /**
     * The result comes on changeFavorites as true when the response lists any id.
     */
    fun markFavorites(request: FavoritesRequest) {
        val disposable = repository.markFavorites(request)
        disposable
            .subscribe(this::onSuccessMarkFavorites, this::onError)
            .also { disposeBag.add(it) }
    }

    /**
     * An empty list answers at once with an empty map and no request, so a caller can always wait
     * on uploadImagesSuccess before posting.
     */
    fun uploadImages(images: List<Uri>) {
        if (images.isEmpty()) {
            uploadImagesSuccess.onNext(HashMap())
        } else {
            loading.value = true
            // Uploads into the COMMENT folder; toList passes the repository a copy of the list, so
            // later changes to the caller's list do not reach it.
            val disposable = repository.uploadImages(UploadFolder.COMMENT, images.toList())
            disposable
                .subscribe(this::onSuccessUploadImage, this::onError)
                .also {
                    disposeBag.add(it)
                }
        }
    }

    /**
     * Same as uploadImages, but uploads into the LOG folder and answers on the same shared
     * subject.
     */
    fun uploadImagesLogs(images: List<Uri>) {
        if (images.isEmpty()) {
            uploadImagesSuccess.onNext(HashMap())
        } else {
            loading.value = true
            val disposable = repository.uploadImages(UploadFolder.LOG, images.toList())
            disposable
                .subscribe(this::onSuccessUploadImage, this::onError)
                .also {
                    disposeBag.add(it)
                }
        }
    }

    override fun onCleared() {
        super.onCleared()

        // Clears every subscription this ViewModel started, so no handler can touch the subjects
        // or LiveData after the owner is gone.
        disposeBag.clear()
    }

    /**
     * Asks for 10 users per page, sorted by name ascending, filtered by keyword; the LinkedHashMap
     * keeps the order entries were put in.
     */
    fun getUsers(page: Int) {
        val order = LinkedHashMap<String, String>()
        order["name"] = "asc"

        val disposable = repository.getUsers(
            page,
            10,
            keyword ?: "",
            order
        )
        disposable
            .subscribe(this::onSuccessUsers, this::onError)
            .also {
                disposeBag.add(it)
            }

    }

    /**
     * Results handling
     */

    private fun onSuccessUsers(response: UsersResponse) {
        // Also clears a loading flag, even though getUsers never sets it.
        loading.value = false
        if(response.data != null){
            getUserSuccess.onNext(response)

            // Keeps only profiles with a photo id; a page where none has one still calls
            // getListImageUser with an empty list.
            val profilesShowImg= response.data?.items?.filter { profile ->
                profile?.photo?.id!=null
            }?.mapNotNull {
                it?.photo?.id
            }
            getListImageUser(profilesShowImg ?: emptyList())
        }else{
            // A null data field is treated as a failure with the generic error string.
            errorResId.value = R.string.default_error
        }

    }

    /**
     * Emits the fundraiser first, then detailAvailable, then fetches image urls; the fetch runs
     * even when images is null, with an empty list.
     */
    private fun onSuccess(response: FundraiserDetailResponse) {
        loading.value = false
        if (response.data != null) {
            getFundraiserSuccess.onNext(response.data!!)
            detailAvailable.onNext(true)
            getImageByIds(response.data?.images ?: emptyList())

        } else {
            detailAvailable.onNext(false)
        }
    }

    /**
     * Emits the page, then gathers two id lists: each author's photo id when it is not empty, and
     * every file id attached to a comment.
     */
    private fun onSuccessComment(response: FundraiserCommentsResponse) {
        loading.value = false
        if (response.data != null) {
            getFundraiserCommentsSuccess.onNext(response)
            if (response.data!!.items != null && response.data!!.items!!.size > 0) {
                val listImagesComment = ArrayList<String>()
                val listImagesCommentDetail = ArrayList<String>()
                // The range 0..size-1 visits each item once; for 3 items that is i = 0, 1, 2.
                for (i in 0..response.data!!.items!!.size - 1) {
                    if (response.data!!.items!![i].blamable_info.created_by.photo != null && response.data!!.items!![i].blamable_info.created_by.photo!!.id != null
                        && response.data!!.items!![i].blamable_info.created_by.photo!!.id!!.length != 0
                    ) {
                        response.data!!.items!![i].blamable_info.created_by.photo!!.id?.let {
                            listImagesComment.add(
                                it
                            )
                        }
                    }
                    if (response.data!!.items!![i].files != null && response.data!!.items!![i].files!!.size > 0) {
                        listImagesCommentDetail.addAll(response.data!!.items!![i].files!!)
                    }
                }
                // Each image request runs only when its list is non-empty, so a page with no
                // photos or files produces no image emission.
                if(listImagesComment.size>0){
                    getListImageComment(listImagesComment)
                }
                if(listImagesCommentDetail.size>0){
                    getListImageDetailComment(listImagesCommentDetail)
                }

            }
        } else {
            errorResId.value = R.string.default_error
        }
    }

    /**
     * The image lookup uses the manager's own photo id, not an author field.
     */
    private fun onSuccessCampaignManager(response: FundraiserCampaignManagerResponse) {
        loading.value = false
        if (response.data != null) {
            getFundraiserCampaignManagerSuccess.onNext(response)
            if (response.data!!.items != null && response.data!!.items!!.size > 0) {
                val listImagesCampaignManager = ArrayList<String>()
                for (i in 0..response.data!!.items!!.size - 1) {
                    if (response.data!!.items!![i].photo != null && response.data!!.items!![i].photo!!.id != null
                        && response.data!!.items!![i].photo!!.id!!.length != 0
                    ) {
                        response.data!!.items!![i].photo!!.id?.let {
                            listImagesCampaignManager.add(
                                it
                            )
                        }
                    }
                }
                if(listImagesCampaignManager.size>0){
                    getListImageCampaignManager(listImagesCampaignManager)
                }else{
                    getImagesCampaignManagerFundraiserSuccess.onNext(HashMap())
                }


            }
        } else {
            errorResId.value = R.string.default_error
        }
    }

    /**
     * Follows the same steps as onSuccessComment: author photo ids go to getListImageLog and
     * attached file ids go to getListImageDetailLog.
     */
    private fun onSuccessLogs(response: FundraiserLogsResponse) {
        loading.value = false
        if (response.data != null) {
            getFundraiserLogsSuccess.onNext(response)
            if (response.data!!.items != null && response.data!!.items!!.size > 0) {
                val listImagesLog = ArrayList<String>()
                val listImagesLogDetail = ArrayList<String>()
                for (i in 0..response.data!!.items!!.size - 1) {
                    if (response.data!!.items!![i].blamable_info.created_by.photo != null && response.data!!.items!![i].blamable_info.created_by.photo!!.id != null
                        && response.data!!.items!![i].blamable_info.created_by.photo!!.id!!.length != 0
                    ) {
                        response.data!!.items!![i].blamable_info.created_by.photo!!.id?.let {
                            listImagesLog.add(
                                it
                            )
                        }
                    }
                    if (response.data!!.items!![i].files != null && response.data!!.items!![i].files!!.size > 0) {
                        listImagesLogDetail.addAll(response.data!!.items!![i].files!!)
                    }
                }
                if(listImagesLog.size>0){
                    getListImageLog(listImagesLog)
                }
                if(listImagesLogDetail.size>0){
                    getListImageDetailLog(listImagesLogDetail)
                }

            }
        } else {
            errorResId.value = R.string.default_error
        }
    }

    /**
     * Here the photo field itself is the id string, and empty strings are skipped.
     */
    private fun onSuccessDonor(response: FundraiserDonorsResponse) {
        loading.value = false
        if (response.data != null) {
            getFundraiserDonorsSuccess.onNext(response)
            if (response.data!!.items != null && response.data!!.items!!.size > 0) {
                val listImagesDonor = ArrayList<String>()
                for (i in 0..response.data!!.items!!.size - 1) {
                    if (response.data!!.items!![i].photo != null && response.data!!.items!![i].photo != null
                        && response.data!!.items!![i].photo!!.length != 0
                    ) {
                        response.data!!.items!![i].photo?.let {
                            listImagesDonor.add(
                                it
                            )
                        }
                    }
                }
                if(listImagesDonor.size>0) {
                    getListImageDonor(listImagesDonor)
                }else{
                    getImagesDonorFundraiserSuccess.onNext(HashMap())
                }
            }
        } else {
            errorResId.value = R.string.default_error
        }
    }

    /**
     * The photo id comes from the donation's donor, so donations without a donor add nothing.
     */
    private fun onSuccessDonation(response: DonationsResponse) {
        loading.value = false
        if (response.data != null) {
            getFundraiserDonationsSuccess.onNext(response)
            if (response.data!!.items != null && response.data!!.items!!.size > 0) {
                val listImagesDonation = ArrayList<String>()
                for (i in 0..response.data!!.items!!.size - 1) {
                    if (response.data!!.items!![i].donor != null && response.data!!.items!![i].donor!!.photo_id != null
                        && response.data!!.items!![i].donor!!.photo_id!!.length > 0
                    ) {
                        response.data!!.items!![i].donor!!.photo_id?.let {
                            listImagesDonation.add(
                                it
                            )
                        }
                    }
                }
                if(listImagesDonation.size>0){
                    getListImageDonation(listImagesDonation)
                }else{
                    getImagesDonationFundraiserSuccess.onNext(HashMap())
                }
            }
        } else {
            errorResId.value = R.string.default_error
        }
    }

    /**
     * Each item is expected to have a user; the !! on user throws inside the handler when one is
     * missing.
     */
    private fun onSuccessParticipant(response: FundraiserParticipantsResponse) {
        loading.value = false
        if (response.data != null) {
            getFundraiserParticipantsSuccess.onNext(response)
            if (response.data!!.items != null && response.data!!.items!!.size > 0) {
                val listImagesParticipant = ArrayList<String>()
                for (i in 0..response.data!!.items!!.size - 1) {
                    if (response.data!!.items!![i].user!!.photo != null && response.data!!.items!![i].user!!.photo!!.id != null
                        && response.data!!.items!![i].user!!.photo!!.id!!.length != 0
                    ) {
                        response.data!!.items!![i].user!!.photo!!.id?.let {
                            listImagesParticipant.add(
                                it
                            )
                        }
                    }
                }
                if(listImagesParticipant.size>0) {
                    getListImageParticipant(listImagesParticipant)
                }else{
                    getImagesParticipantFundraiserSuccess.onNext(HashMap())
                }
            }
        } else {
            errorResId.value = R.string.default_error
        }
    }

    /**
     * Only code 200 counts as a join; any other code, or a null code, sets the generic error
     * string.
     */
    private fun onSuccessJoin(response: JoinFundraiserResponse) {
        loading.value = false
        response.code?.let {
            if (it == 200) {
                postFundraiserJoinSuccess.onNext(true)
            } else {
                errorResId.value = R.string.default_error
            }
        } ?: run {
            errorResId.value = R.string.default_error

        }
    }

    /**
     * Same rule as onSuccessJoin: only code 200 emits true.
     */
    private fun onSuccessRemoveCampaignManager(response: RemoveCampaignManagerResponse) {
        loading.value = false
        response.code?.let {
            if (it == 200) {
                removeCampaignManagerSuccess.onNext(true)
            } else {
                errorResId.value = R.string.default_error
            }
        } ?: run {
            errorResId.value = R.string.default_error

        }
    }

    /**
     * Same rule: only code 200 emits true, and any other or missing code shows the generic error.
     */
    private fun onSuccessAddCampaignManager(response: AddCampaignManagerResponse) {
        loading.value = false
        response.code?.let {
            if (it == 200) {
                addCampaignManagerSuccess.onNext(true)
            } else {
                errorResId.value = R.string.default_error
            }
        } ?: run {
            errorResId.value = R.string.default_error

        }
    }

    /**
     * Items that are present and non-empty mean the user has joined (true); null or empty items
     * give false; only a null data field is an error.
     */
    private fun onSuccessCheckJoin(response: FundraisersResponse) {
        loading.value = false
        if (response.data != null) {
            if (response.data?.items != null && response.data?.items!!.isNotEmpty()) {
                getFundraiserCheckJoinSuccess.onNext(true)
                return
            }
            getFundraiserCheckJoinSuccess.onNext(false)
        } else {
            errorResId.value = R.string.default_error
        }
    }

    /**
     * The image handlers below forward the url map unchanged and leave loading alone.
     */
    private fun onGetImageSuccess(res: HashMap<String, String>) {
        getImagesFundraiserSuccess.onNext(res)
    }

    private fun onGetImagesCommentSuccess(res: HashMap<String, String>) {
        getImagesCommentFundraiserSuccess.onNext(res)
    }

    private fun onGetImagesCampaignManagerSuccess(res: HashMap<String, String>) {
        getImagesCampaignManagerFundraiserSuccess.onNext(res)
    }

    private fun onGetImagesCommentDetailSuccess(res: HashMap<String, String>) {
        getImagesCommentDetailFundraiserSuccess.onNext(res)
    }

    private fun onGetImagesLogSuccess(res: HashMap<String, String>) {
        getImagesLogFundraiserSuccess.onNext(res)
    }

    private fun onGetImagesLogDetailSuccess(res: HashMap<String, String>) {
        getImagesLogDetailFundraiserSuccess.onNext(res)
    }

    private fun onGetImagesDonorSuccess(res: HashMap<String, String>) {
        getImagesDonorFundraiserSuccess.onNext(res)
    }

    private fun onGetImagesDonationSuccess(res: HashMap<String, String>) {
        getImagesDonationFundraiserSuccess.onNext(res)
    }
    private fun onGetImagesParticipantSuccess(res: HashMap<String, String>) {
        getImagesParticipantFundraiserSuccess.onNext(res)
    }

    private fun onGetImagesUserSuccess(res: HashMap<String, String>) {
        getImagesUserFundraiserSuccess.onNext(res)
    }

    /**
     * When data is missing, the server's first error message becomes the error; this expects error
     * and messages to be non-null and non-empty.
     */
    private fun onPostCommentSuccess(commentResponse: FundraiserCommentResponse) {
        loading.value = false

        if (commentResponse.data != null)
            postWriteCommentSuccess.onNext(commentResponse)
        else error.value = (Error(commentResponse.error!!.messages!![0]))

    }

    /**
     * Same rule as onPostCommentSuccess: data is emitted, otherwise the first server message
     * becomes the error.
     */
    private fun onPostLogSuccess(logResponse: FundraiserLogResponse) {
        loading.value = false

        if (logResponse.data != null)
            postWriteLogSuccess.onNext(logResponse)
        else error.value = (Error(logResponse.error!!.messages!![0]))

    }

    /**
     * Leaves loading alone, matching postFundraiserReport, which never sets it.
     */
    private fun onPostReportSuccess(reportDataResponse: ReportDataResponse) {
        if (reportDataResponse.data != null) {
            postReportSuccess.onNext(reportDataResponse)
        } else error.value = (Error(reportDataResponse.error!!.messages!![0]))
    }

    /**
     * Same handling as onPostReportSuccess, but the result goes to checkReportSuccess.
     */
    private fun onCheckReportSuccess(reportDataResponse: ReportDataResponse) {
        if (reportDataResponse.data != null) {
            checkReportSuccess.onNext(reportDataResponse)
        } else error.value = (Error(reportDataResponse.error!!.messages!![0]))

    }

    /**
     * Shared by most requests, so the view sees only the throwable's localized message and cannot
     * tell which call failed.
     */
    private fun onError(error: Throwable) {
        loading.value = false
        this.error.value = Error(error.localizedMessage)
    }

    /**
     * Only detailAvailable changes; no error message is shown for a failed detail load.
     */
    private fun onGetFundraiserError(error: Throwable) {
        loading.value = false
        this.detailAvailable.onNext(false)
    }

    /**
     * Leaves loading alone; updateFundraiserStatus never sets it.
     */
    private fun onUpdateSuccess(response: UpdateStatusRespone) {
        fundraiser.onNext(response)
    }

    /**
     * Handles status-update failures the same way onError handles other requests.
     */
    private fun onUpdateError(error: Throwable) {
        loading.value = false
        this.error.value = Error(error.localizedMessage)
    }

    /**
     * A missing list is sent as empty, so observers always get a non-null list.
     */
    private fun onSuccessFavorite(response: FavoritesResponse) {
        loading.value = false
        favorites.onNext(response.data ?: emptyList())
    }

    /**
     * Reports true when the response map has at least one key, false for null or empty data.
     */
    private fun onSuccessUnMarkFavorite(response: FavoritesUnmarkResponse) {
        loading.value = false

        (response.data ?: hashMapOf()).let {
            changeUnFavorites.onNext(it.keys.isNotEmpty())
        }
    }

    /**
     * Reports true when at least one id came back, false when ids or data is null.
     */
    private fun onSuccessMarkFavorites(response: FavoritesMarkResponse) {
        loading.value = false

        (response.data?.ids ?: emptyList()).let {
            changeFavorites.onNext(it.isNotEmpty())
        }
    }

    /**
     * The url map is forwarded as it is, on the same subject that uploadImages uses for its empty
     * answer.
     */
    private fun onSuccessUploadImage(res: FileUrlsResponse) {
        loading.value = false
        if (res.data != null) {
            uploadImagesSuccess.onNext(res.data!!)
        } else errorResId.value = R.string.default_error
    }

    /**
     * Forwards 200 and 204 separately so the view can tell them apart; any other code shows the
     * generic error.
     */
    private fun onSuccessShareId(res: Int) {
        loading.value = false
        if (res == 200) {
            postShareFundraiserId.onNext(200)
        } else if(res==204){
            postShareFundraiserId.onNext(204)
        }else {
            errorResId.value = R.string.default_error
        }
    }

    /**
     * Passes false to getSettings and does not touch loading; any failure shows only the generic
     * error string.
     */
    fun getSettings_2() {
        disposeBag.add(
            repository.getSettings(false)
                .subscribe({
                    settings.onNext(it)
                }, {
                    errorResId.value = R.string.default_error
                })
        )
    }

    /**
     * Builds the export request from fundraiserId, email and the sort order; success is reported
     * only as true on exportSuccess.
     */
    fun exportParticipants(fundraiserId:String, email : String, orderBy : String, orderType : String){
        loading.value = true
        disposeBag.add(
            repository.exportFundraiserParticipants(ExportFundraiserStatRequest(fundraiserId,email,orderBy,orderType))
                .subscribe({responese ->
                    loading.value = false
                    // A null response counts as a failure, and a thrown error also ends with the
                    // generic error string rather than onError's message.
                    if(responese!=null){
                        exportSuccess.onNext(true)
                    }else{
                        errorResId.value = R.string.default_error
                    }
                },{
                    loading.value = false
                    errorResId.value = R.string.default_error
                })
        )
    }

    /**
     * Same steps as exportParticipants, with the same request type, sent to the donors export.
     */
    fun exportDonors(fundraiserId:String, email : String, orderBy : String, orderType : String){
        loading.value = true
        disposeBag.add(
            repository.exportFundraiserDonors(ExportFundraiserStatRequest(fundraiserId,email,orderBy,orderType))
                .subscribe({responese ->
                    loading.value = false
                    if(responese!=null){
                        exportSuccess.onNext(true)
                    }else{
                        errorResId.value = R.string.default_error
                    }
                },{
                    loading.value = false
                    errorResId.value = R.string.default_error
                })
        )
    }

    /** Sets the fundraiser's status (e.g. "COMPLETED"); the answer comes on fundraiser. */
    fun updateStatus(id: String, status: String) = updateFundraiserStatus(id, UpdateStatusRequest(status, ""))
}
