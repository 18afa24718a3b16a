/*
 * Loads a deal or coupon through the repository, runs claim, location-redeem and redeem calls, and
 * fetches settings. Each call's subscription goes into disposeBag, and its result is pushed into a
 * matching PublishSubject or the covers LiveData. Every success and error handler clears loading.
 * Generic failures set error, while deal and coupon lookup failures instead emit false on the
 * matching availability subject. A deal with images also triggers a cover lookup through
 * fileRepository, which posts the resolved image URLs into covers.
 */
package net.fenvidor.c4p.ui.activity.deal

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.subjects.PublishSubject
import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.common.util.UrlUtil
import net.fenvidor.c4p.data.remote.model.request.ClaimDataRequest
import net.fenvidor.c4p.data.remote.model.response.ClaimDataResponse
import net.fenvidor.c4p.data.remote.model.response.ClaimableResponse
import net.fenvidor.c4p.data.remote.model.response.DealDataResponse
import net.fenvidor.c4p.data.remote.model.response.Setting
import net.fenvidor.c4p.data.repository.FileRepository
import net.fenvidor.c4p.data.repository.Repository

class DealDetailViewModel : BaseViewModel() {

    private val repository: Repository = getKoin().get()
    private val fileRepository: FileRepository = getKoin().get()

    /**
     * PublishSubject replays nothing, so an observer must subscribe before the matching request is
     * started or it misses that result.
     */
    val isGetDealDetailSuccess = PublishSubject.create<DealDataResponse>()
    val checkClaimableSuccess = PublishSubject.create<ClaimDataResponse>()
    val claimSuccess = PublishSubject.create<ClaimableResponse>()
    val patchLocationSuccess = PublishSubject.create<ClaimableResponse>()
    val redeemSuccess = PublishSubject.create<ClaimableResponse>()
    val getCouponDetailSuccess = PublishSubject.create<ClaimableResponse>()
    val getSettingExpire = PublishSubject.create<List<Setting>>()
    /**
     * Written only by getCovers; it keeps its previous value when a later deal has no images.
     */
    private val _covers = MutableLiveData<List<String>>()
    val covers: LiveData<List<String>> get() = _covers
    val dealDetailAvailable = PublishSubject.create<Boolean>()
    val couponDetailAvailable = PublishSubject.create<Boolean>()

    /**
     * On success, the optional callback runs before isGetDealDetailSuccess and dealDetailAvailable
     * emit. On failure, neither the callback nor error is used; only dealDetailAvailable receives
     * false.
     */
    fun getDealDetailById(id: String, cacheKey: String, callback: (() -> Unit)? = null) {
        Log.i("CACHEKEY2", cacheKey)
        disposeBag.add(
            repository.getDealById(
                id,
                cacheKey
            ).subscribe({ onGetDealDetailSuccess(it, callback) }, { onDealError(it) })
        )
    }

    fun getCouponDetail(id: String) {
        disposeBag.add(repository.getCouponById(id).subscribe({ getCouponDetailIdSuccess(it) }, { onCouponError(it) }))
    }

    fun checkClaimable(ids: String)  {
        disposeBag.add(repository.checkClaimable(ids).subscribe({onGetClaimDataSuccess(it)},{onError(it)}))
    }

    fun postClaimDeal(id: String, business_location: String) {
        disposeBag.add(
            repository.claimDeal(
                id,
                ClaimDataRequest(business_location)
            ).subscribe({ claimSuccess(it) }, { onError(it) })
        )
    }

    /**
     * Only this method and postRedeem set loading to true; the other requests only clear it in
     * their handlers.
     */
    fun postLocationRedeem(id: String, business_location: String) {
        loading.value = true
        disposeBag.add(
            repository.postLocationRedeem(
                id,
                ClaimDataRequest(business_location)
            ).subscribe({ patchLocationSuccess(it) }, { onError(it) })
        )
    }

    fun postRedeem(id: String) {
        loading.value = true
        disposeBag.add(
            repository.postRedeem(
                id
            ).subscribe({ redeemCouponSuccess(it) }, { onError(it) })
        )
    }

    fun getSettingTimeExpire() {
        disposeBag.add(repository.getSettings(true).subscribe({onGetSettingSuccess(it)}, {onError(it)}))
    }

    private fun getCovers(ids: List<String>) {
        // postValue is used so the list can be set from whatever thread delivers the file URLs;
        // each URL is passed through UrlUtil.getImageUrl in order.
        fileRepository.getFileUrls(ids).observeOnce({
            _covers.postValue(it.map { url -> UrlUtil.getImageUrl(url) })
        })
    }

    /**
     * Shared by checkClaimable, postClaimDeal, postLocationRedeem, postRedeem and
     * getSettingTimeExpire, so their failures all appear as one error carrying the throwable's
     * localized message.
     */
    private fun onError(it: Throwable) {
        loading.value = false
        error.value = Error(it.localizedMessage)
    }

    private fun onCouponError(it: Throwable) {
        loading.value = false
        couponDetailAvailable.onNext(false)
    }

    /**
     * The throwable is dropped, so a deal lookup failure looks the same to observers as a deal
     * that is not LIVE.
     */
    private fun onDealError(it: Throwable) {
        loading.value = false
        dealDetailAvailable.onNext(false)
    }

    private fun onGetDealDetailSuccess(it: DealDataResponse, callback: (()-> Unit)?) {
        loading.value = false
        // A null data, null image list or empty list skips the cover request entirely.
        if (it.data?.images?.isNotEmpty() == true) {
            getCovers(it.data.images)
        }
        if (callback != null) {
            callback()
        }
        isGetDealDetailSuccess.onNext(it)
        // the deal counts as available only while its status is LIVE
        dealDetailAvailable.onNext(it.data?.status == "LIVE")
    }

    private fun onGetClaimDataSuccess(it: ClaimDataResponse) {
        loading.value = false
        checkClaimableSuccess.onNext(it)
    }

    private fun claimSuccess(it: ClaimableResponse) {
        loading.value = false
        claimSuccess.onNext(it)
    }

    private fun patchLocationSuccess(it: ClaimableResponse) {
        loading.value = false
        patchLocationSuccess.onNext(it)
    }

    private fun redeemCouponSuccess (it: ClaimableResponse) {
        loading.value = false
        redeemSuccess.onNext(it)
    }

    private fun getCouponDetailIdSuccess (it: ClaimableResponse) {
        loading.value = false
        getCouponDetailSuccess.onNext(it)
        // The response is emitted even when data is null. In that case couponDetailAvailable is
        // false, so observers should check it before reading the coupon.
        couponDetailAvailable.onNext(it.data != null)
    }

    private fun onGetSettingSuccess(it: List<Setting>) {
        loading.value = false
        getSettingExpire.onNext(it)
    }

}
