/*
 * Implements RemoteDataSource by forwarding each call to the ApiService resolved from Koin and
 * returning an RxJava Observable that is subscribed on a new thread, observed on the Android main
 * thread and then passed through handleErrors. Many methods first attach onErrorReturn, which
 * parses the HTTP error body with Gson into the method's own response type, so server-side
 * rejections arrive as ordinary items the caller must inspect. Fundraiser lists and the fundraiser
 * detail are built in two steps: the main request runs, then getFundraiserStatistic is called for
 * the returned ids and a BiFunction combiner copies each statistic into its matching item before
 * the nested Observable is flattened. Coupons follow the same two-step pattern with getFileUrls,
 * while checkIdentifierNumber opens its own HttpURLConnection instead of using ApiService.
 */
package net.fenvidor.c4p.data.remote

import android.content.Context
import android.net.Uri

import com.google.gson.Gson

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.di.module.nonprofitHost
import net.fenvidor.c4p.data.remote.model.request.AddCampaignManagerRequest
import net.fenvidor.c4p.data.remote.model.request.BillingAddressRequest
import net.fenvidor.c4p.data.remote.model.request.BirthdayRequest
import net.fenvidor.c4p.data.remote.model.request.ChangePasswordRequest
import net.fenvidor.c4p.data.remote.model.request.CityRequest
import net.fenvidor.c4p.data.remote.model.request.ClaimDataRequest
import net.fenvidor.c4p.data.remote.model.request.CommentRequest
import net.fenvidor.c4p.data.remote.model.request.ConnectStripeRequest
import net.fenvidor.c4p.data.remote.model.request.CountryRequest
import net.fenvidor.c4p.data.remote.model.request.CreateAccountOTPRequest
import net.fenvidor.c4p.data.remote.model.request.CreateAccountRequest
import net.fenvidor.c4p.data.remote.model.request.CreateFundraiserRequest
import net.fenvidor.c4p.data.remote.model.request.DeviceIDLogoutRequest
import net.fenvidor.c4p.data.remote.model.request.DeviceIDRequest
import net.fenvidor.c4p.data.remote.model.request.DonatePaymentRequest
import net.fenvidor.c4p.data.remote.model.request.DonationCardRequest
import net.fenvidor.c4p.data.remote.model.request.EmailRequest
import net.fenvidor.c4p.data.remote.model.request.ExportFundraiserStatRequest
import net.fenvidor.c4p.data.remote.model.request.FavoritesRequest
import net.fenvidor.c4p.data.remote.model.request.ForgotPasswordEmailRequest
import net.fenvidor.c4p.data.remote.model.request.ForgotPasswordOTPRequest
import net.fenvidor.c4p.data.remote.model.request.ForgotPasswordPhoneRequest
import net.fenvidor.c4p.data.remote.model.request.GenderRequest
import net.fenvidor.c4p.data.remote.model.request.LogRequest
import net.fenvidor.c4p.data.remote.model.request.LoginRequest
import net.fenvidor.c4p.data.remote.model.request.NameRequest
import net.fenvidor.c4p.data.remote.model.request.ParticipantStatusRequest
import net.fenvidor.c4p.data.remote.model.request.PhoneRequest
import net.fenvidor.c4p.data.remote.model.request.PhotoRequest
import net.fenvidor.c4p.data.remote.model.request.ReportDataRequest
import net.fenvidor.c4p.data.remote.model.request.ResendEmailRequest
import net.fenvidor.c4p.data.remote.model.request.ResendPhoneRequest
import net.fenvidor.c4p.data.remote.model.request.SocialLoginRequest
import net.fenvidor.c4p.data.remote.model.request.StateRequest
import net.fenvidor.c4p.data.remote.model.request.TaxReceiptRequest
import net.fenvidor.c4p.data.remote.model.request.UpdatePhoneOTPRequest
import net.fenvidor.c4p.data.remote.model.request.UpdateStatusRequest
import net.fenvidor.c4p.data.remote.model.request.ZipCodeRequest
import net.fenvidor.c4p.data.remote.model.request.ZipcodeUpdateRequest
import net.fenvidor.c4p.data.remote.model.response.ActivationCodeResponse
import net.fenvidor.c4p.data.remote.model.response.AddCampaignManagerResponse
import net.fenvidor.c4p.data.remote.model.response.BooleanResponse
import net.fenvidor.c4p.data.remote.model.response.ChangePasswordResponse
import net.fenvidor.c4p.data.remote.model.response.ClaimDataResponse
import net.fenvidor.c4p.data.remote.model.response.ClaimableResponse
import net.fenvidor.c4p.data.remote.model.response.ConstantsResponse
import net.fenvidor.c4p.data.remote.model.response.CreateAccountResponse
import net.fenvidor.c4p.data.remote.model.response.DealDataResponse
import net.fenvidor.c4p.data.remote.model.response.DeviceIDResponse
import net.fenvidor.c4p.data.remote.model.response.DonateCardResponse
import net.fenvidor.c4p.data.remote.model.response.DonatePaymentResponse
import net.fenvidor.c4p.data.remote.model.response.DonateResponse
import net.fenvidor.c4p.data.remote.model.response.DonationsResponse
import net.fenvidor.c4p.data.remote.model.response.ExportReceiptResponse
import net.fenvidor.c4p.data.remote.model.response.FileUrlsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserCampaignManagerResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserCommentResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserCommentsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserDonorsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserLogResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserLogsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserParticipantsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserStateResponse
import net.fenvidor.c4p.data.remote.model.response.JoinFundraiserResponse
import net.fenvidor.c4p.data.remote.model.response.KeysStripeResponse
import net.fenvidor.c4p.data.remote.model.response.LoginResponse
import net.fenvidor.c4p.data.remote.model.response.NotificationsNumberResponse
import net.fenvidor.c4p.data.remote.model.response.ParticipantStatusResponse
import net.fenvidor.c4p.data.remote.model.response.PaymentsResponse
import net.fenvidor.c4p.data.remote.model.response.ProfileResponse
import net.fenvidor.c4p.data.remote.model.response.RemoveCampaignManagerResponse
import net.fenvidor.c4p.data.remote.model.response.ReportDataResponse
import net.fenvidor.c4p.data.remote.model.response.SettingResponse
import net.fenvidor.c4p.data.remote.model.response.SimpleResponse
import net.fenvidor.c4p.data.remote.model.response.StripeAccountConnectResponse
import net.fenvidor.c4p.data.remote.model.response.UsersResponse
import net.fenvidor.c4p.data.remote.model.response.VerifyOTPResponse
import net.fenvidor.c4p.data.remote.model.response.account.ApiVersionResponse
import net.fenvidor.c4p.data.remote.model.response.account.DeleteAccountResponse
import net.fenvidor.c4p.data.remote.model.response.category.CategoryResponse
import net.fenvidor.c4p.data.remote.model.response.coupons.CouponsResponse
import net.fenvidor.c4p.data.remote.model.response.deals.BusinessesResponse
import net.fenvidor.c4p.data.remote.model.response.deals.DealResponse
import net.fenvidor.c4p.data.remote.model.response.deals.UpdateFavoriteCouponsRequest
import net.fenvidor.c4p.data.remote.model.response.favorites.FavoritesMarkResponse
import net.fenvidor.c4p.data.remote.model.response.favorites.FavoritesResponse
import net.fenvidor.c4p.data.remote.model.response.favorites.FavoritesUnmarkResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.CreateAccountOTPResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.CreateAccountResendEmailResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.CreateAccountResendOTPResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.CreateFundraiserResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.ForgotPasswordEmailResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.ForgotPasswordOTPResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.ForgotPasswordPhoneResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserDetailResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserStatisticResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraisersResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.UpdateStatusRespone
import net.fenvidor.c4p.data.remote.model.response.notifications.C4PNotificationResponse
import net.fenvidor.c4p.data.remote.model.response.notifications.C4PNotificationsResponse
import net.fenvidor.c4p.data.remote.model.response.point.MyPointsResponse
import net.fenvidor.c4p.data.remote.model.response.point.PointResponse
import net.fenvidor.c4p.data.remote.service.ApiService
import net.fenvidor.c4p.ui.fragment.fundraisers.adapter.FundraisersFilter

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.koin.core.KoinComponent

import retrofit2.HttpException

/**
 * All three dependencies are fixed at construction and every property is a val; the only state
 * that changes is inside response objects, which the combiners modify in place rather than copy.
 */
class RemoteDataSourceImp : RemoteDataSource, KoinComponent {
    /**
     * Resolved eagerly from the Koin container while the instance is being constructed, so Koin
     * must already be started with a Context binding before this class is created.
     */
    private val context: Context = getKoin().get()
    /**
     * Every remote call here except getVersion and checkIdentifierNumber goes through this
     * service.
     */
    private val mService: ApiService = getKoin().get()
    /**
     * Serves two roles: turning order maps into JSON query text, and parsing HTTP error bodies
     * into typed responses inside the onErrorReturn handlers.
     */
    private val gson: Gson = getKoin().get()

    /**
     * Wraps a fixed label in an Observable synchronously; no network call or scheduler switch
     * happens and the value does not pass through handleErrors.
     */
    override fun getVersion(): Observable<String> {
        return Observable.just("RemoteDataSource 1.0")
    }

    /**
     * Logs in with credentials plus the device identifiers, and turns an HTTP failure into a
     * LoginResponse item instead of an error.
     */
    override fun login(
        username: String,
        password: String,
        device_id: String,
        device_token: String
    ): Observable<LoginResponse> {
        // LoginRequest is built positionally, so the argument order here must match its
        // constructor order.
        val data = mService.login(
            LoginRequest(
                username,
                password,
                device_id,
                device_token
            )
        ).onErrorReturn {
            // The throwable is cast to HttpException and its error body read as text; OkHttp lets
            // a response body be read only once, and Gson then fills a LoginResponse from that
            // text.
            val type: Class<LoginResponse> = LoginResponse::class.java
            gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
        }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        // Because onErrorReturn sits before observeOn, the error body is read and parsed before
        // the hop to the main thread, and the caller sees the parsed response as a normal onNext
        // item.
        return handleErrors(data)
    }

    /**
     * Same flow as login, but the request is built with named arguments, so the field order of
     * SocialLoginRequest does not matter here; an HTTP error body is again parsed into a
     * LoginResponse.
     */
    override fun socialLogin(
        provider: String,
        token: String,
        device_id: String,
        device_token: String
    ): Observable<LoginResponse> {
        val data = mService.socialLogin(
            SocialLoginRequest(
                provider = provider,
                token = token,
                device_id = device_id,
                device_token = device_token
            )
        ).onErrorReturn {
            val type: Class<LoginResponse> = LoginResponse::class.java
            gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
        }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getUsers(
        page: Int,
        limit: Int,
        keyword: String,
        orders: LinkedHashMap<String, String>
    ): Observable<UsersResponse> {
        // filterInfoFirstName is always "1"; orders becomes JSON only when non-empty, e.g. a map
        // holding createdAt to desc is sent as {"createdAt":"desc"}, and an empty map sends null.
        // LinkedHashMap iterates in insertion order, so the JSON keys appear in the order the
        // caller added them.
        val data = mService.getUsers(
            page = page,
            limit = limit,
            keyword = keyword,
            filterInfoFirstName = "1",
            orders = if(orders.isEmpty()) null else gson.toJson(orders)
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    /**
     * Copies each statistic into the fundraiser whose id keys it in statistic.data, mutating the
     * items inside response; items without an entry, or a response with no data or no items, are
     * left as they were. The result is wrapped in Observable.just so the caller's second flatMap
     * can unwrap it.
     */
    private val fundraisersCombiner = BiFunction<FundraisersResponse, FundraiserStatisticResponse, Observable<FundraisersResponse>> { response, statistic ->
        val fundraisers = response.data?.items ?: listOf()
        for (element in fundraisers) {
            // A null statistic.data skips every item, so a missing statistics payload still yields
            // the list, only without statistics attached.
            statistic.data?.get(element.id)?.let { element.statistic = it }
        }
        Observable.just(response)
    }
    /**
     * Fetches one page of fundraisers and then enriches it with statistics for exactly the
     * fundraisers on that page.
     */
    override fun getFundraisers(
        page: Int,
        limit: Int,
        status: List<String>?,
        name: String,
        zipCode: String?,
        combinedFilter: String?,
        orders: LinkedHashMap<String, String>
    ): Observable<FundraisersResponse> {
        // status is joined with commas, e.g. listOf("a", "b") becomes "a,b", and a null list stays
        // null; orders follows the same empty-to-null rule as getUsers.
        val data = mService.getFundraisers(
            page,
            limit,
            status?.joinToString(","),
            name,
            zipCode,
            combinedFilter,
            orders = if(orders.isEmpty()) null else gson.toJson(orders)
        )
            .flatMap { response ->
                val fundraisers = response.data?.items ?: listOf()
                // An empty page gives an empty id list, which joinToString turns into an empty
                // string, and the statistics request is still made.
                val fundraiserIds = fundraisers.map { it.id }
                // useCache is true here, so the statistics request goes out with a null cacheKey.
                val fundraiserStatisticObservable = getFundraiserStatistic(fundraiserIds, true)
                // The first flatMap yields an Observable of the Observables built by the combiner,
                // and the following flatMap flattens them into FundraisersResponse items.
                // combineLatest pairs the single response with each statistics emission; if the
                // statistics Observable completes without emitting, no list is emitted at all, and
                // if it fails the whole chain fails.
                Observable.combineLatest(
                    Observable.just(response),
                    fundraiserStatisticObservable,
                    fundraisersCombiner
                )
            }
            .flatMap { it }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    /**
     * Applies the same id-keyed statistic copy as fundraisersCombiner and myFundraisersCombiner;
     * the three bodies are identical, so a change to how statistics are attached usually needs the
     * same change in all three.
     */
    private val favoritesFundraisersCombiner = BiFunction<FundraisersResponse, FundraiserStatisticResponse, Observable<FundraisersResponse>> { response, statistic ->
        val fundraisers = response.data?.items ?: listOf()
        for (element in fundraisers) {
            statistic.data?.get(element.id)?.let { element.statistic = it }
        }
        Observable.just(response)
    }
    /**
     * Pages by offset instead of a page number and enriches the returned fundraisers with
     * statistics exactly as getFundraisers does.
     */
    override fun getFavoritesFundraisers(
        offset: Int,
        limit: Int,
        favorite: Boolean,
        name: String,
        orders: LinkedHashMap<String, String>
    ): Observable<FundraisersResponse> {
        // Only offset, limit, name and the JSON orders reach the service; an empty orders map is
        // sent as null.
        val data = mService.getFavoritesFundraisers(offset, limit, name, orders = if(orders.isEmpty()) null else gson.toJson(orders))
            .flatMap { response ->
                val fundraisers = response.data?.items ?: listOf()
                val fundraiserIds = fundraisers.map { it.id }
                val fundraiserStatisticObservable = getFundraiserStatistic(fundraiserIds, true)
                Observable.combineLatest(
                    Observable.just(response),
                    fundraiserStatisticObservable,
                    favoritesFundraisersCombiner
                )
            }
            .flatMap { it }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    /**
     * Returns favourite businesses for one offset window, with the user's coordinates forwarded as
     * given.
     */
    override fun getFavoritesBusiness(
        userLat: Double?,
        userLng: Double?,
        offset: Int,
        limit: Int,
        favorite: Boolean,
        filter: FundraisersFilter,
        name: String
    ): Observable<BusinessesResponse> {
        // Null latitude or longitude is handed to the service as null.
        val data = mService.getFavoritesBusiness(userLat, userLng, offset, limit, name)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getDeals(
        page: Int,
        limit: Int,
        filter: FundraisersFilter,
        name: String
    ): Observable<DealResponse> {
        // The filter contributes its type and sortType as the third and fourth service arguments,
        // in that order.
        val data = mService.getDeals(page, limit, filter.type, filter.sortType, name)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    /**
     * cacheKey is handed through unchanged, unlike the statistic calls, which derive theirs from a
     * Boolean.
     */
    override fun getDealById(id: String, cacheKey: String): Observable<DealDataResponse> {
        val data = mService.getDealById(id, cacheKey)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    /**
     * ids is already a single string, so joining several ids is left to the caller.
     */
    override fun checkClaimable(ids: String): Observable<ClaimDataResponse> {
        val data = mService.getClaimable(ids)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun claimDeal(id: String, request: ClaimDataRequest): Observable<ClaimableResponse> {
        // An HTTP error body is parsed into ClaimableResponse, so a refused claim comes back as an
        // item the caller must inspect.
        val data = mService.postClaimDeal(id, request).onErrorReturn {
            val type: Class<ClaimableResponse> = ClaimableResponse::class.java
            gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
        }.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun postLocationRedeem(
        id: String,
        request: ClaimDataRequest
    ): Observable<ClaimableResponse> {
        // No onErrorReturn is attached, unlike claimDeal, so an HTTP failure stays an error and
        // reaches handleErrors as one.
        val data = mService.patchLocationRedeem(id, request).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun postRedeem(id: String): Observable<ClaimableResponse> {
        // Sends only the id; failures are not converted into ClaimableResponse items.
        val data = mService.patchRedeem(id).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getCouponById(id: String): Observable<ClaimableResponse> {
        // The coupon detail uses the same ClaimableResponse type as the claim and redeem calls.
        val data = mService.getCouponDetail(id).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getBusinesses(
        page: Int,
        limit: Int,
        categories: String?,
        keyword: String,
        isLive: Int,
        filter: FundraisersFilter,
        name: String,
        userLat: Double?,
        userLng: Double?
    ): Observable<BusinessesResponse> {
        // filter.type is sent as sort and filter.sortType as orderType, and the nullable
        // coordinates go along as userLat and userLng.
        val data = mService.getBusinesses(page, limit, categories, keyword, isLive, sort = filter.type, orderType = filter.sortType, name = name, userLat = userLat, userLng = userLng).subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getBusinessesNotLocation(
        page: Int,
        limit: Int,
        categories: String?,
        keyword: String,
        isLive: Int,
        filter: FundraisersFilter,
        name: String
    ): Observable<BusinessesResponse> {
        // Same request shape as getBusinesses minus the two coordinate arguments.
        val data = mService.getBusinessesNotLocation(page, limit, categories, keyword, isLive, sort = filter.type, orderType = filter.sortType, name = name).subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getFileUrls(ids: List<String>): Observable<FileUrlsResponse> {
        // ids are joined with commas into one argument, e.g. listOf("a", "b") becomes "a,b", and
        // an empty list sends an empty string; getMyCoupons uses this to resolve coupon image ids.
        val data = mService.getFileUrls(ids.joinToString(","))
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getProfile(): Observable<ProfileResponse> {
        // Forwarded without any error conversion; failures stay errors.
        val data = mService.getProfile()
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getMyPoints(): Observable<MyPointsResponse> {
        val data = mService.getMyPoint()
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun createAccount(firstName: String, lastName: String, email: String?, phoneNumber: String?, password: String, refCode: String?): Observable<CreateAccountResponse> {
        // The request fills its sixth and seventh constructor slots with null and the eighth with
        // the fixed string "en"; email and phone number are nullable and passed as given. An HTTP
        // error body is parsed into CreateAccountResponse, so a rejected registration is returned
        // as an item.
        val data = mService.createAccount(CreateAccountRequest(firstName, lastName, email, phoneNumber, password, null, null, "en", refCode)).onErrorReturn {
            val type: Class<CreateAccountResponse> = CreateAccountResponse::class.java
            gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
        }.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun activateUser(code: String): Observable<ActivationCodeResponse> {
        // No onErrorReturn here, so a failed activation arrives as an error rather than a parsed
        // ActivationCodeResponse.
        val data = mService.activateUser(code).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun changePassword(oldPass: String, newPass: String): Observable<ChangePasswordResponse> {
        // A failed change, for example one the server rejects, is parsed from the error body into
        // a ChangePasswordResponse item.
        val data = mService.changePassword(ChangePasswordRequest(oldPass, newPass)).onErrorReturn {
            val type: Class<ChangePasswordResponse> = ChangePasswordResponse::class.java
            gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
        }.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    /**
     * Copies the statistic keyed by the detail's own id into the detail; a response with null
     * data, or a statistics map lacking that id, is emitted as it is.
     */
    private val fundraiserDetailCombiner = BiFunction<FundraiserDetailResponse, FundraiserStatisticResponse, Observable<FundraiserDetailResponse>> { response, statistic ->
        response.data?.let { detail ->
            statistic.data?.get(detail.id)?.let { detail.statistic = it }
        }
        Observable.just(response)
    }
    /**
     * Loads a fundraiser's detail in two dependent steps: its statistic first, then the detail
     * request built from the statistic's modification time.
     */
    override fun getFundraiserDetail(
        id: String,
        useCache: Boolean,
        modifiedAt: String
    ): Observable<FundraiserDetailResponse> {
        // The statistic is fetched first because the detail request needs its modifiedAt; if this
        // fetch fails or emits nothing, the detail request is never sent.
        val detail = getFundraiserStatistic(listOf(id), useCache)
            .flatMap { response ->
                val statistic = response.data?.values?.firstOrNull()
                // Only one id was requested, so the first map value is taken as that fundraiser's
                // statistic, and a missing statistic or modifiedAt yields an empty string. For
                // example, a parsed Date whose time is 12345678 ms becomes "12345" through the
                // integer division, while a null parse result falls back to the modifiedAt
                // argument.
                val statisticModifiedAt = statistic?.modifiedAt ?: ""
                // Prefer the statistic's modification time (in seconds) over the one passed in
                val modifiedDate = Utils.dateFromApiString(statisticModifiedAt)?.let {
                    ((it.time / 1000).toString())
                } ?: modifiedAt
                // cacheKey is "no-cache" when useCache is false and null otherwise, the same
                // mapping getFundraiserStatistic uses, so both requests get the same cache choice.
                val data = mService.getFundraiserDetail(
                    cacheKey = if (!useCache) "no-cache" else null,
                    id = id,
                    modifiedAt = modifiedDate
                )
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                // The detail request passes through handleErrors before being combined, and the
                // combined chain passes through it again on return; combineLatest emits once for
                // each detail item, paired with the single statistics response.
                Observable.combineLatest(handleErrors(data), Observable.just(response), fundraiserDetailCombiner)
            }
            .flatMap { it }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(detail)
    }

    /**
     * Sends every image in one multipart form request together with the category, and returns the
     * file URLs response.
     */
    override fun uploadImages(category: String, images: List<Uri>): Observable<FileUrlsResponse> {
        // FORM sets the multipart/form-data type, which form fields and file parts both rely on.
        val multipartBody = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("category", category)
            images.forEachIndexed {index, file ->
                val filePath = File(file.path)
                // Each part body is created from the file at the Uri's path; its bytes are read
                // only when the request is written, so the file must still exist then. A Uri whose
                // path is null makes the File constructor throw before any request is sent.
                val requestBody = RequestBody.create(MediaType.parse("image/*"), filePath)
                // Parts are named by index, e.g. two images give file[0] and file[1], and every
                // part carries the filename "image"; an empty list sends only the category field.
                addFormDataPart("file[${index}]", "image", requestBody)
            }
        }.build()
        val data = mService.uploadFiles(multipartBody)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getCategories(paginate: Boolean, type: String, fundraiserType: String?, live: Boolean): Observable<CategoryResponse> {
        // paginate maps to 1 or 0, while live maps to 1 or null, so a false live sends null rather
        // than 0; fundraiserType may also be null.
        val data = mService.getCategories(if (paginate) 1 else 0, type, fundraiserType, if (live) 1 else null)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun createFundraiser(request: CreateFundraiserRequest, submit: Boolean): Observable<CreateFundraiserResponse> {
        // submit is sent as 1 when true and 0 when false, alongside the unchanged request.
        val data = mService.createFundraiser(request, if (submit) 1 else 0)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun uploadAvatar(photoRequest: PhotoRequest): Observable<ProfileResponse> {
        // Profile updates from here through submitZipCode forward their request object unchanged
        // and return a ProfileResponse; none of them converts HTTP errors, so failures stay
        // errors.
        val data = mService.uploadAvatar(photoRequest)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun updateName(nameRequest: NameRequest): Observable<ProfileResponse> {
        val data = mService.updateName(nameRequest)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun updateEmail(emailRequest: EmailRequest): Observable<BooleanResponse> {
        // Error bodies become BooleanResponse items, so a rejected address is reported as a value
        // rather than an error.
        val data = mService.updateEmail(emailRequest).onErrorReturn {
            val type: Class<BooleanResponse> = BooleanResponse::class.java
            gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
        }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun updatePhone(phoneRequest: PhoneRequest): Observable<BooleanResponse> {
        // Like updateEmail, an HTTP failure is parsed into a BooleanResponse and emitted as an
        // item.
        val data = mService.updatePhone(phoneRequest).onErrorReturn {
            val type: Class<BooleanResponse> = BooleanResponse::class.java
            gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
        }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun updateGender(genderRequest: GenderRequest): Observable<ProfileResponse> {
        val data = mService.updateGender(genderRequest)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun updateBirthDay(birthdayRequest: BirthdayRequest): Observable<ProfileResponse> {
        val data = mService.updateBirthDay(birthdayRequest)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun updateZipcode(zipcodeUpdateRequest: ZipcodeUpdateRequest): Observable<ProfileResponse> {
        val data = mService.updateZipcode(zipcodeUpdateRequest)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun updateCountry(countryRequest: CountryRequest): Observable<ProfileResponse> {
        val data = mService.updateCountry(countryRequest)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun updateCity(cityRequest: CityRequest): Observable<ProfileResponse> {
        val data = mService.updateCity(cityRequest)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun updateState(stateRequest: StateRequest): Observable<ProfileResponse> {
        val data = mService.updateState(stateRequest)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun updateBillingAddress(billingAddressRequest: BillingAddressRequest): Observable<ProfileResponse> {
        val data = mService.updateBillingAddress(billingAddressRequest)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun submitZipCode(request: ZipCodeRequest): Observable<ProfileResponse> {
        val data = mService.submitZipCode(request)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun checkFavorites(request: FavoritesRequest): Observable<FavoritesResponse> {
        // Only objectType and the comma-joined ids are sent, e.g. ids a and b become "a,b", while
        // the full request object is used by markFavorites and unmarkFavorites.
        val data = mService.checkFavorites(
            objectType = request.objectType,
            ids = request.ids.joinToString(",")
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun unmarkFavorites(request: FavoritesRequest): Observable<FavoritesUnmarkResponse> {
        // The whole request object is sent, so its ids list is serialized by the service rather
        // than joined here.
        val data = mService.unmarkFavorites(request)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun markFavorites(request: FavoritesRequest): Observable<FavoritesMarkResponse> {
        val data = mService.markFavorites(request)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun forgotPasswordWithEmail(emailRequest: ForgotPasswordEmailRequest): Observable<ForgotPasswordEmailResponse> {
        // A failed reset request is parsed from the error body into a ForgotPasswordEmailResponse
        // item.
        val data = mService.forgotPasswordWithEmail(emailRequest).onErrorReturn {
            val type = ForgotPasswordEmailResponse::class.java
            gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
        }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun fcmDeviceToken(deviceIDRequest: DeviceIDRequest): Observable<DeviceIDResponse> {
        // Registers the device token from the request; failures are not converted into
        // DeviceIDResponse items.
        val data = mService.fcmDeviceID(deviceIDRequest)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun fcmDeviceTokenLogout(deviceIDLogoutRequest: DeviceIDLogoutRequest): Observable<DeviceIDResponse> {
        // Same response type as fcmDeviceToken, used when unregistering the device.
        val data = mService.fcmDeviceIDLogout(deviceIDLogoutRequest)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getSettings(): Observable<SettingResponse> {
        // The single argument is always 0.
        val data = mService.getSettings(0)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getConstants(): Observable<ConstantsResponse> {

        // cacheKey is fixed at 0 and only the two comma-separated groups FUNDRAISER_TYPES and
        // COUNTRIES are requested.
        val data = mService.getConstants(cacheKey = 0, filter_keys = "FUNDRAISER_TYPES,COUNTRIES")
            .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getMyFundraisers(
        page: Int,
        limit: Int,
        name: String,
        role: String,
        fundraiserIds: List<String>?,
        includeStatistic: Boolean,
        orders: LinkedHashMap<String, String>
    ): Observable<FundraisersResponse> {
        // includeStatistic chooses between the statistics-enriched chain and a plain request; both
        // send the same arguments, with the fundraiserIds filter joined by commas and orders
        // turned into JSON only when non-empty.
        return if (includeStatistic) {
            val data = mService.getMyFundraisers(
                page,
                limit,
                name,
                role,
                fundraiserIds?.joinToString(","),
                if(orders.isEmpty()) null else gson.toJson(orders)
            )
                .flatMap { response ->
                    val fundraisers = response.data?.items ?: listOf()
                    // This local fundraiserIds holds the ids of the page just returned and shadows
                    // the parameter of the same name that filtered the request.
                    val fundraiserIds = fundraisers.map { it.id }
                    val fundraiserStatisticObservable = getFundraiserStatistic(fundraiserIds, true)
                    Observable.combineLatest(
                        Observable.just(response),
                        fundraiserStatisticObservable,
                        myFundraisersCombiner
                    )
                }
                .flatMap { it }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
            handleErrors(data)
        } else {
            // Without statistics the page is returned exactly as the service sends it, and no
            // second request is made.
            val data = mService.getMyFundraisers(page, limit, name, role, fundraiserIds?.joinToString(","), if(orders.isEmpty()) null else gson.toJson(orders))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
            handleErrors(data)
        }
    }

    /**
     * Declared below getMyFundraisers but initialised with the other properties during
     * construction, so it is always set before any method call can use it.
     */
    private val myFundraisersCombiner = BiFunction<FundraisersResponse, FundraiserStatisticResponse, Observable<FundraisersResponse>> { response, statistic ->
        val fundraisers = response.data?.items ?: listOf()
        for (element in fundraisers) {
            statistic.data?.get(element.id)?.let { element.statistic = it }
        }
        Observable.just(response)
    }

    override fun getBusinessCategories(
        paginate: Int,
        page: Int,
        limit: Int,
        type: String,
        isSub: Int,
        enabled: Int,
        filter: FundraisersFilter
    ): Observable<CategoryResponse> {
        // Of the filter, only its type reaches the service; the other integer flags pass through
        // unchanged.
        val data = mService.getBusinessCategories(paginate, page, limit, type, isSub, enabled, filter.type)
            .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun forgotPasswordWithPhone(phoneRequest: ForgotPasswordPhoneRequest): Observable<ForgotPasswordPhoneResponse> {
        // A failed request is parsed from the error body into a ForgotPasswordPhoneResponse item.
        val data = mService.forgotPasswordWithPhone(phoneRequest).onErrorReturn {
            val type = ForgotPasswordPhoneResponse::class.java
            gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
        }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun forgotPasswordVerifyOTP(otp: ForgotPasswordOTPRequest): Observable<ForgotPasswordOTPResponse> {
        // An incorrect or rejected code comes back as a parsed ForgotPasswordOTPResponse rather
        // than an error.
        val data = mService.forgotPasswordVerifyOTP(otp).onErrorReturn {
            val type = ForgotPasswordOTPResponse::class.java
            gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
        }
            .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun createAccountVerifyOTP(otp: CreateAccountOTPRequest): Observable<CreateAccountOTPResponse> {
        // Error bodies are parsed into CreateAccountOTPResponse items.
        val data = mService.createAccountVerifyOTP(otp).onErrorReturn {
            val type = CreateAccountOTPResponse::class.java
            gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
        }
            .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun verifyOTPOldPhone(otp: UpdatePhoneOTPRequest): Observable<VerifyOTPResponse> {
        // Verifying the old phone parses errors into VerifyOTPResponse, unlike verifyOTPNewPhone.
        val data = mService.verifyOTPOldPhone(otp).onErrorReturn {
            val type = VerifyOTPResponse::class.java
            gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
        }
            .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun verifyOTPNewPhone(otp: UpdatePhoneOTPRequest): Observable<CreateAccountOTPResponse> {
        // The new-phone check reuses CreateAccountOTPResponse for both success and parsed error
        // bodies.
        val data = mService.verifyOTPNewPhone(otp).onErrorReturn {
            val type = CreateAccountOTPResponse::class.java
            gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
        }
            .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun createAccountResendOTP(request: ResendPhoneRequest): Observable<CreateAccountResendOTPResponse> {
        // Only request.purpose reaches the service; an error body is parsed into
        // CreateAccountResendOTPResponse.
        val data = mService.createAccountResendOTP(purpose = request.purpose).onErrorReturn {
            val type = CreateAccountResendOTPResponse::class.java
            gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
        }
            .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun createAccountResendEmail(request: ResendEmailRequest): Observable<CreateAccountResendEmailResponse> {
        // Only request.purpose is sent, and error bodies are parsed into
        // CreateAccountResendEmailResponse items.
        val data = mService.createAccountResendEmail(purpose = request.purpose).onErrorReturn {

            val type = CreateAccountResendEmailResponse::class.java
            gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
        }
            .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getPayments(): Observable<PaymentsResponse> {
        // Payment methods are fetched with error conversion, so a failure is emitted as a
        // PaymentsResponse item.
        val data = mService.getMyPaymentMethods().onErrorReturn {
            val type = PaymentsResponse::class.java
            gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
        }
            .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun checkRefCode(fundraiserId: String, refCode: String): Observable<FundraiserParticipantsResponse> {
        // The second argument is the current time in whole seconds as text, e.g. a time of
        // 12345678 ms becomes "12345", so it changes on every call more than a second apart.
        val data = mService.getParticipantByRefCode(fundraiserId, (Date().time / 1000).toString(), refCode)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun donatePaymentMethod(donatePaymentRequest: DonatePaymentRequest): Observable<DonatePaymentResponse> {
        // Forwarded as is; no error conversion.
        val data = mService.donatePaymentMethods(donatePaymentRequest)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun donationCard(donationCardRequest: DonationCardRequest): Observable<DonateCardResponse> {
        // Forwarded as is; card donation failures stay errors.
        val data = mService.donationCard(donationCardRequest)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun updateFundraiserStatus(id: String, request: UpdateStatusRequest): Observable<UpdateStatusRespone> {
        // The id and status request go to the service unchanged.
        val data = mService.updateFundraiserStatus(id, request)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getFundraiserComment(id: String, cacheKey: String, page: Int): Observable<FundraiserCommentsResponse> {
        // The service receives the literal 1, "createdAt" and "desc" plus the page number as text
        // and a fixed "10" as the last argument.
        val data = mService.getFundraiserComments(id, cacheKey, 1, "createdAt", "desc", page.toString(),
            "10")
            .onErrorReturn {
                val type: Class<FundraiserCommentsResponse> = FundraiserCommentsResponse::class.java
                gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
            }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun postFundraiserComment(commentRequest: CommentRequest): Observable<FundraiserCommentResponse> {
        // A rejected comment is parsed from the error body into a FundraiserCommentResponse item.
        val data = mService.postFundraiserComment(commentRequest)
            .onErrorReturn {
                val type: Class<FundraiserCommentResponse> = FundraiserCommentResponse::class.java
                gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
            }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getFundraiserCampaignManager(
        id: String,
        cacheKey: String,
        page: Int
    ): Observable<FundraiserCampaignManagerResponse> {
        // Same fixed arguments as getFundraiserComment, except the last one is "100" instead of
        // "10".
        val data = mService.getFundraiserCampaignManagers(id, cacheKey, 1, "createdAt", "desc", page.toString(),
            "100")
            .onErrorReturn {
                val type: Class<FundraiserCampaignManagerResponse> = FundraiserCampaignManagerResponse::class.java
                gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
            }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun postAddCampaignManager(
        id: String,
        request: AddCampaignManagerRequest
    ): Observable<AddCampaignManagerResponse> {
        // Error bodies are parsed into AddCampaignManagerResponse items.
        val data = mService.postAddCampaignManager(id, request)
            .onErrorReturn {
                val type: Class<AddCampaignManagerResponse> = AddCampaignManagerResponse::class.java
                gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
            }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getFundraiserLog(id: String, cacheKey: String, page: Int): Observable<FundraiserLogsResponse> {
        // Uses the same fixed arguments as the comment list, including the trailing "10".
        val data = mService.getFundraiserLogs(id, cacheKey, 1, "createdAt", "desc", page.toString(),
            "10")
            .onErrorReturn {
                val type: Class<FundraiserLogsResponse> = FundraiserLogsResponse::class.java
                gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
            }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun postFundraiserLog(logRequest: LogRequest): Observable<FundraiserLogResponse> {
        // A failed log post is parsed from the error body into a FundraiserLogResponse item.
        val data = mService.postFundraiserLog(logRequest)
            .onErrorReturn {
                val type: Class<FundraiserLogResponse> = FundraiserLogResponse::class.java
                gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
            }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun postFundraiserReport(reportDataRequest: ReportDataRequest): Observable<ReportDataResponse> {
        // A rejected report is parsed from the error body into a ReportDataResponse item.
        val data = mService.postFundraiserReport(reportDataRequest)
            .onErrorReturn {
                val type: Class<ReportDataResponse> = ReportDataResponse::class.java
                gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
            }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun checkReport(ids: String): Observable<ReportDataResponse> {
        // ids is a single string here; failures are not converted.
        val data = mService.checkReport(ids)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getFundraiserDonor(
        id: String,
        cacheKey: String,
        page: Int, orderBy: String,
        orderType: String
    ): Observable<FundraiserDonorsResponse> {
        // Unlike the comment list, the ordering comes from the caller; the page is sent as text
        // and the last argument is the fixed "10".
        val data = mService.getFundraiserDonors(id, cacheKey, orderBy, orderType, page.toString(),
            "10")
            .onErrorReturn {
                val type: Class<FundraiserDonorsResponse> = FundraiserDonorsResponse::class.java
                gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
            }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getFundraiserDonorByUserId(id: String, userId: String?): Observable<FundraiserDonorsResponse> {
        // userId may be null and is passed through as null.
        val data = mService.getFundraiserDonorsByUserId(id, userId)
            .onErrorReturn {
                val type: Class<FundraiserDonorsResponse> = FundraiserDonorsResponse::class.java
                gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
            }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getFundraiserDonation(
        id: String,
        cacheKey: String,
        page: Int,
        orderBy: String,
        orderType: String,
        status: String?
    ): Observable<DonationsResponse> {
        // status is optional and forwarded last, after the fixed "10".
        val data = mService.getDonations(id, cacheKey, orderBy, orderType, page.toString(),
            "10", status)
            .onErrorReturn {
                val type: Class<DonationsResponse> = DonationsResponse::class.java
                gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
            }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getFundraiserParticipant(
        id: String,
        cacheKey: String,
        userId: String?,
        page: Int,
        orderBy: String,
        orderType: String,
        enabled: Boolean?
    ): Observable<FundraiserParticipantsResponse> {
        // userId and enabled may each be null and are passed as null; enabled is named because it
        // does not follow the page arguments positionally.
        val data = mService.getFundraiserParticipants(
            id,
            cacheKey,
            userId,
            orderBy,
            orderType,
            page.toString(),
            "10",
            enabled = enabled
        )
            .onErrorReturn {
                val type: Class<FundraiserParticipantsResponse> = FundraiserParticipantsResponse::class.java
                gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
            }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun postJoinFundraiser(id: String): Observable<JoinFundraiserResponse> {
        // A failed join is parsed from the error body into a JoinFundraiserResponse item.
        val data = mService.postJoinFundraiser(id)
            .onErrorReturn {
                val type: Class<JoinFundraiserResponse> = JoinFundraiserResponse::class.java
                gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
            }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun patchRemoveCampaignManager(
        id: String,
        userId: String
    ): Observable<RemoveCampaignManagerResponse> {
        // The fundraiser id and the user id are sent; error bodies become
        // RemoveCampaignManagerResponse items.
        val data = mService.patchRemoveCampaignManager(id, userId)
            .onErrorReturn {
                val type: Class<RemoveCampaignManagerResponse> = RemoveCampaignManagerResponse::class.java
                gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
            }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun patchStatusParticipant(participantStatus: ParticipantStatusRequest): Observable<ParticipantStatusResponse> {
        // Error bodies become ParticipantStatusResponse items.
        val data = mService.patchStatusParticipant(participantStatus)
            .onErrorReturn {
                val type: Class<ParticipantStatusResponse> = ParticipantStatusResponse::class.java
                gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
            }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun updateFundraiserDetail(
        id: String,
        request: CreateFundraiserRequest
    ): Observable<FundraiserDetailResponse> {
        // Reuses CreateFundraiserRequest for editing; failures stay errors.
        val data = mService.updateFundraiserDetail(id, request)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    /**
     * Checks whether an organization with this identifier exists by asking the lookup service
     * directly, outside ApiService.
     */
    override fun checkIdentifierNumber(number: String): Observable<Boolean> {
        // number is inserted into the path as given, e.g. "123" yields a path ending in
        // organizations/123.json under the host from nonprofitHost().
        val url = "${nonprofitHost()}nonprofits/api/v2/organizations/${number}.json"
        // The organization exists when the lookup answers with HTTP 200
        val observable = Observable.create<Boolean> { emitter ->
            val connection = URL(url).openConnection() as HttpURLConnection
            // Reading responseCode sends the request; an IOException thrown there escapes the
            // create block and RxJava delivers it through onError.
            try {
                // Any status other than 200, such as 404, emits false rather than an error.
                emitter.onNext(connection.responseCode == HttpURLConnection.HTTP_OK)
            } finally {
                // finally closes the connection whether or not reading the status succeeded.
                connection.disconnect()
            }
            // onComplete is reached only when the status was read, so each successful check emits
            // exactly one Boolean.
            emitter.onComplete()
        }
        // The blocking network call runs on the new thread, never on the main thread.
        val data = observable.subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    /**
     * Fetches statistics for several fundraisers at once; the fundraiser list and detail chains
     * above call this for their enrichment step.
     */
    override fun getFundraiserStatistic(
        ids: List<String>,
        useCache: Boolean
    ): Observable<FundraiserStatisticResponse> {
        // useCache true sends a null cacheKey and false sends "no-cache"; ids are comma-joined,
        // e.g. listOf("a", "b") becomes "a,b".
        val data = mService.getFundraiserStatistic(
            cacheKey = if (useCache) null else "no-cache",
            ids = ids.joinToString(",")
        )
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    /**
     * Sets each coupon's deal image URL from the file URL result (CouponsCombiner, CouponsMapper).
     */
    private val couponsCombiner = BiFunction<CouponsResponse, FileUrlsResponse, Observable<CouponsResponse>> { response, urls ->
        CouponsMapper.apply(CouponsCombiner.apply(response, urls))
    }
    /**
     * Loads coupons and then resolves the first image of each coupon's deal to a URL before the
     * combined response is emitted.
     */
    override fun getMyCoupons(params: Map<String, String>): Observable<CouponsResponse> {
        val data = mService.getMyCoupons(params)
            .flatMap { response ->
                val coupons = response.data?.items ?: listOf()
                // Coupons with no deal, null images or an empty image list are skipped, e.g.
                // coupon A with images x and y plus coupon B with no deal yields only x; the
                // filter makes the following non-null assertions hold.
                val imageIds = coupons.filter { coupon ->
                    coupon.deal?.images?.firstOrNull() != null
                }.map { it.deal!!.images!!.first() }
                // getFileUrls is called even when no coupon has an image, with an empty string as
                // the id list, and the coupons are emitted only after that call emits.
                Observable.combineLatest(
                    Observable.just(response),
                    getFileUrls(imageIds),
                    couponsCombiner
                )
            }
            .flatMap { it }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }
    override fun updateFavoriteCoupons(request: UpdateFavoriteCouponsRequest): Observable<Any> {
        // The result type is Any, so callers receive the raw response without a typed model.
        val data = mService.updateFavoriteCoupons(request)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun deleteAccount(): Observable<DeleteAccountResponse> {
        // Forwarded as is; failures stay errors.
        val data = mService.deleteAccount()
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getPointsHistory(paginate: Int,
                                  page: Int,
                                  limit: Int,
                                  includeHistory: Int,
                                  earnType: String?): Observable<PointResponse> {
        // All five arguments are forwarded in order, and earnType may be null.
        val data = mService.getPointsHistory(paginate,page,limit,includeHistory,earnType)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getMyDonation(paginate: Int,page: Int): Observable<DonateResponse> {
        // paginate and page pass through unchanged.
        val data = mService.getMyDonation(paginate,page)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }
    override fun getNotifications(offset: Int, limit: Int): Observable<C4PNotificationsResponse> {
        // Paged by offset and limit, like getFavoritesFundraisers.
        val data = mService.getNotifications(offset, limit)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getNotificationDetail(id: String): Observable<C4PNotificationResponse> {
        val data = mService.getNotificationDetail(id)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun markReadNotification(id: String): Observable<C4PNotificationResponse> {
        // Marks one notification read and returns it in the same response type as
        // getNotificationDetail.
        val data = mService.readNotification(id)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    /**
     * The caller receives the HTTP status of the share and never sees the response body.
     */
    private val shareFundraiserIdMapper = ShareFundraiserIdMapper

    /**
     * The mapping runs before the thread switch, so callers on the main thread receive only the
     * resulting Int.
     */
    override fun postShareFundraiserId(id: String): Observable<Int> {
        val data = mService.postShareFundraiserId(id)
            .map(shareFundraiserIdMapper)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getNotificationsNumber(): Observable<NotificationsNumberResponse> {
        // Returns the unread count without error conversion.
        val data = mService.getUnreadNotificationsNumber()
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getTaxReceipt(request: TaxReceiptRequest): Observable<ExportReceiptResponse> {
        // The request is unpacked into its date range and destination fields; error bodies become
        // ExportReceiptResponse items.
        val data = mService.getExportTaxReceipt(request.created_from, request.created_to, request.send_to)
            .onErrorReturn {
                val type: Class<ExportReceiptResponse> = ExportReceiptResponse::class.java
                gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
            }.subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun exportFundraiserParticipants(request: ExportFundraiserStatRequest): Observable<ExportReceiptResponse> {
        // The fundraiser id, destination and ordering are sent; error bodies are parsed into
        // ExportReceiptResponse, as for tax receipts.
        val data = mService.exportFundraiserParticipants(request.fundraiserId, request.sendTo, request.orderBy, request.orderType)
            .onErrorReturn {
                val type: Class<ExportReceiptResponse> = ExportReceiptResponse::class.java
                gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
            }.subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun exportFundraiserDonors(request: ExportFundraiserStatRequest): Observable<ExportReceiptResponse> {
        // Same request fields and error handling as exportFundraiserParticipants, aimed at the
        // donor export.
        val data = mService.exportFundraiserDonors(request.fundraiserId, request.sendTo, request.orderBy, request.orderType)
            .onErrorReturn {
                val type: Class<ExportReceiptResponse> = ExportReceiptResponse::class.java
                gson.fromJson((it as HttpException).response()!!.errorBody()?.string(), type)
            }.subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun connect(request: ConnectStripeRequest): Observable<StripeAccountConnectResponse> {
        // Forwarded as is; a failed connection stays an error.
        val data = mService.connect(request).subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    private val apiVersionConsumer = ApiVersionConsumer

    /**
     * The consumer runs as a side effect on every ApiVersionResponse before the switch to the main
     * thread, and the response passes on to the caller unchanged.
     */
    override fun getApiVersion(): Observable<ApiVersionResponse> {
        val data = mService.getApiVersion()
            .doOnNext(apiVersionConsumer)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getFundraiserState(id: String): Observable<FundraiserStateResponse> {
        // Forwarded as is; failures stay errors.
        val data = mService.getFundraiserState(id)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun checkUserCode(code: String): Observable<SimpleResponse> {
        // The code is sent as given; no error conversion is attached.
        val data = mService.checkUserCode(code)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }

    override fun getStripeKeys(): Observable<KeysStripeResponse> {
        val data = mService.getStripeKeys()
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
        return handleErrors(data)
    }
}
