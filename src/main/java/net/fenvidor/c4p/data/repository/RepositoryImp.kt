/*
 * Implements Repository by forwarding nearly every call to the Koin-injected RemoteDataSource and
 * returning its RxJava Observable as is, so callers still subscribe and pick schedulers
 * themselves. A few methods reshape data on the way. login and createAccount lowercase the
 * username or email, and updateEmail and forgotPasswordWithEmail send the request's toLowerCase()
 * result. getProfile and getMyPoints write their payload into GlobalStorage and emit only true,
 * and getApiVersion turns the response into a Boolean that never errors. Settings and constants
 * are kept in instance fields after their first fetch, and getVersion is the one method that also
 * reads LocalDataSource.
 */
package net.fenvidor.c4p.data.repository

import android.net.Uri

import io.reactivex.Observable

import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.local.LocalDataSource
import net.fenvidor.c4p.data.remote.RemoteDataSource
import net.fenvidor.c4p.data.remote.model.request.AddCampaignManagerRequest
import net.fenvidor.c4p.data.remote.model.request.BillingAddressRequest
import net.fenvidor.c4p.data.remote.model.request.BirthdayRequest
import net.fenvidor.c4p.data.remote.model.request.CityRequest
import net.fenvidor.c4p.data.remote.model.request.ClaimDataRequest
import net.fenvidor.c4p.data.remote.model.request.CommentRequest
import net.fenvidor.c4p.data.remote.model.request.ConnectStripeRequest
import net.fenvidor.c4p.data.remote.model.request.CountryRequest
import net.fenvidor.c4p.data.remote.model.request.CreateAccountOTPRequest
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
import net.fenvidor.c4p.data.remote.model.request.NameRequest
import net.fenvidor.c4p.data.remote.model.request.ParticipantStatusRequest
import net.fenvidor.c4p.data.remote.model.request.PhoneRequest
import net.fenvidor.c4p.data.remote.model.request.PhotoRequest
import net.fenvidor.c4p.data.remote.model.request.ReportDataRequest
import net.fenvidor.c4p.data.remote.model.request.ResendEmailRequest
import net.fenvidor.c4p.data.remote.model.request.ResendPhoneRequest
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
import net.fenvidor.c4p.data.remote.model.response.Setting
import net.fenvidor.c4p.data.remote.model.response.SimpleResponse
import net.fenvidor.c4p.data.remote.model.response.StripeAccountConnectResponse
import net.fenvidor.c4p.data.remote.model.response.UsersResponse
import net.fenvidor.c4p.data.remote.model.response.VerifyOTPResponse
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
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraisersResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.UpdateStatusRespone
import net.fenvidor.c4p.data.remote.model.response.notifications.C4PNotificationResponse
import net.fenvidor.c4p.data.remote.model.response.notifications.C4PNotificationsResponse
import net.fenvidor.c4p.data.remote.model.response.point.PointResponse
import net.fenvidor.c4p.ui.fragment.fundraisers.adapter.FundraisersFilter

import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * Repository backed by both data sources, with an in-memory cache for settings and for constants.
 * Both caches belong to this instance, so they live only as long as the object that holds them.
 */
class RepositoryImp : Repository, KoinComponent {
    /**
     * Resolved through Koin's get() while the object is being constructed, so the Koin module that
     * provides LocalDataSource must already be started before this class is created; otherwise
     * construction fails.
     */
    private val localDataSource: LocalDataSource = get()
    /**
     * Resolved the same way as localDataSource. Every method except getVersion ends up here, so
     * this must be available for the repository to be of any use.
     */
    private val remoteDataSource: RemoteDataSource = get()
    /**
     * Settings cache read by getSettings and filled by getAndCacheSettings. Empty means not loaded
     * yet, but a server reply with an empty list also leaves it empty, so the next getSettings
     * call fetches from the network again.
     */
    private val cachedSettings = mutableListOf<Setting>()

    /**
     * combineLatest emits only after the local and remote observables have each emitted at least
     * once, then joins their latest values with ", ". For example, local "1.4" and remote "2.0"
     * give "1.4, 2.0". It emits again whenever either side emits again, and emits nothing if one
     * side completes without a value.
     */
    override fun getVersion(): Observable<String> {
        return Observable.combineLatest(listOf(localDataSource.getVersion(),
                remoteDataSource.getVersion()), { dataArray ->
            dataArray.joinToString(", ")
        })
    }

    override fun login(username: String, password: String, device_id: String, device_token: String): Observable<LoginResponse> {
        return remoteDataSource.login(username.toLowerCase(), password, device_id, device_token)
    }

    /**
     * Unlike login, nothing is lowercased here; the provider and token go out verbatim. It still
     * yields the same LoginResponse type as login.
     */
    override fun socialLogin(provider: String, token: String, device_id: String, device_token: String): Observable<LoginResponse> {
        return remoteDataSource.socialLogin(provider, token, device_id, device_token)
    }

    /**
     * The orders map is a LinkedHashMap handed over unchanged, so the remote side sees the sort
     * entries in the order the caller inserted them.
     */
    override fun getUsers(page: Int, limit: Int, keyword: String, orders: LinkedHashMap<String, String>): Observable<UsersResponse> {
        return remoteDataSource.getUsers(page, limit, keyword, orders)
    }

    /**
     * The nullable status, zipCode and combinedFilter are passed along even when null; this layer
     * adds no defaults or filtering of its own.
     */
    override fun getFundraisers(page: Int, limit: Int, status: List<String>?, name: String, zipCode: String?, combinedFilter: String?, orders: LinkedHashMap<String, String>): Observable<FundraisersResponse> {
        return remoteDataSource.getFundraisers(page, limit, status, name, zipCode, combinedFilter, orders)
    }

    /**
     * Pages by offset rather than page number, and calls the plural getFavoritesFundraisers on the
     * remote source.
     */
    override fun getFavoritesFundraiser(offset: Int, limit: Int, favorite: Boolean, name: String, orders: LinkedHashMap<String, String>): Observable<FundraisersResponse> {
        return remoteDataSource.getFavoritesFundraisers(offset, limit, favorite, name, orders)
    }

    /**
     * User coordinates may be null and are forwarded as null. Results come back as
     * BusinessesResponse, like getBusinesses.
     */
    override fun getFavoritesBusiness(userLat: Double?, userLng: Double?, offset: Int, limit: Int, favorite: Boolean, filter: FundraisersFilter, name: String): Observable<BusinessesResponse> {
        return remoteDataSource.getFavoritesBusiness(userLat, userLng, offset, limit, favorite, filter, name)
    }

    override fun getDeals(page: Int, limit: Int, filter: FundraisersFilter, name: String): Observable<DealResponse> {
        return remoteDataSource.getDeals(page, limit, filter, name)
    }

    /**
     * cacheKey is only forwarded. The repository keeps no deal cache of its own; the only caching
     * here is for settings and constants.
     */
    override fun getDealById(id: String, cacheKey: String): Observable<DealDataResponse> {
        return remoteDataSource.getDealById(id, cacheKey)
    }

    /**
     * Same query as getBusinessesNotLocation plus the nullable user coordinates. Callers without a
     * location can use the other method instead.
     */
    override fun getBusinesses(page: Int, limit: Int, categories: String?, keyword: String, isLive: Int, filter: FundraisersFilter, name: String, userLat: Double?, userLng: Double?): Observable<BusinessesResponse> {
        return remoteDataSource.getBusinesses(page, limit, categories, keyword, isLive, filter, name, userLat, userLng)
    }

    /**
     * Same parameters as getBusinesses without latitude and longitude.
     */
    override fun getBusinessesNotLocation(page: Int, limit: Int, categories: String?, keyword: String, isLive: Int, filter: FundraisersFilter, name: String): Observable<BusinessesResponse> {
        return remoteDataSource.getBusinessesNotLocation(page, limit, categories, keyword, isLive, filter, name)
    }

    /**
     * The ids arrive as a single String, not a list, and are forwarded unchanged.
     */
    override fun checkClaimable(ids: String): Observable<ClaimDataResponse> {
        return remoteDataSource.checkClaimable(ids)
    }

    /**
     * Claiming and postLocationRedeem take the same id and ClaimDataRequest and both return
     * ClaimableResponse. postRedeem below needs only the id.
     */
    override fun claimDeal(id: String, request: ClaimDataRequest): Observable<ClaimableResponse> {
        return remoteDataSource.claimDeal(id, request)
    }

    override fun postLocationRedeem(id: String, request: ClaimDataRequest): Observable<ClaimableResponse> {
        return remoteDataSource.postLocationRedeem(id, request)
    }

    override fun postRedeem(id: String): Observable<ClaimableResponse> {
        return remoteDataSource.postRedeem(id)
    }

    override fun getCouponById(id: String): Observable<ClaimableResponse> {
        return remoteDataSource.getCouponById(id)
    }

    /**
     * Takes a list of ids, whereas checkClaimable and checkReport take their ids as one String.
     */
    override fun getFileUrls(ids: List<String>): Observable<FileUrlsResponse> {
        return remoteDataSource.getFileUrls(ids)
    }

    /**
     * Emits true rather than the profile. The payload is written into GlobalStorage.profile inside
     * flatMap, so callers read the profile from there after the emission. A failed request passes
     * its error on, and false is never emitted.
     */
    override fun getProfile(): Observable<Boolean> {
        return remoteDataSource.getProfile()
                .flatMap {
                    // This assignment runs for each emission from the remote source, on whichever
                    // thread that emission arrives on, and it replaces any profile stored before.
                    GlobalStorage.profile = it.data
                    return@flatMap Observable.just(true)
                }
    }

    /**
     * Same pattern as getProfile: the point data goes into GlobalStorage.myPoints, and the
     * subscriber only receives true. Errors pass through untouched.
     */
    override fun getMyPoints(): Observable<Boolean> {
        return remoteDataSource.getMyPoints()
                .flatMap {
                    GlobalStorage.myPoints = it.data
                    return@flatMap Observable.just(true)
                }
    }

    /**
     * email uses a safe call, so a null email stays null and a non-null one is lowercased.
     * phoneNumber, the names, password and refCode are sent unchanged.
     */
    override fun createAccount(firstName: String, lastName: String, email: String?, phoneNumber: String?, password: String, refCode: String?): Observable<CreateAccountResponse> {
        return remoteDataSource.createAccount(firstName, lastName, email?.toLowerCase(), phoneNumber, password, refCode)
    }

    override fun activateUser(code: String): Observable<ActivationCodeResponse> {
        return remoteDataSource.activateUser(code)
    }

    override fun changePassword(pass: String, newpass: String): Observable<ChangePasswordResponse> {
        return remoteDataSource.changePassword(pass, newpass)
    }

    /**
     * The images are passed as Uris together with a category string. Reading them is left entirely
     * to the remote source.
     */
    override fun uploadImages(category: String, images: List<Uri>): Observable<FileUrlsResponse> {
        return remoteDataSource.uploadImages(category, images)
    }

    /**
     * Served from the constants cache, so after the first successful getConstants no network
     * request is made. A missing FUNDRAISER_TYPES becomes an empty list rather than null.
     */
    override fun getFundraisersTypes(): Observable<List<String>> {
        return getConstants().map { data ->
            data.FUNDRAISER_TYPES ?: emptyList()
        }
    }

    override fun getCategories(paginate: Boolean, type: String, fundraiserType: String?, live: Boolean): Observable<CategoryResponse> {
        return remoteDataSource.getCategories(paginate, type, fundraiserType, live)
    }

    override fun createFundraiser(request: CreateFundraiserRequest, submit: Boolean): Observable<CreateFundraiserResponse> {
        return remoteDataSource.createFundraiser(request, submit)
    }

    /**
     * useCache and modifiedAt are only forwarded. This class does not cache fundraiser details
     * itself.
     */
    override fun getFundraiserDetail(id: String, useCache: Boolean, modifiedAt: String): Observable<FundraiserDetailResponse> {
        return remoteDataSource.getFundraiserDetail(id, useCache, modifiedAt)
    }

    override fun uploadAvatar(photoRequest: PhotoRequest): Observable<ProfileResponse> {
        return remoteDataSource.uploadAvatar(photoRequest)
    }

    override fun updateName(nameRequest: NameRequest): Observable<ProfileResponse> {
        return remoteDataSource.updateName(nameRequest)
    }

    /**
     * Sends the request's toLowerCase() result rather than the request object it was given, in
     * line with how login and createAccount treat emails.
     */
    override fun updateEmail(emailRequest: EmailRequest): Observable<BooleanResponse> {
        return remoteDataSource.updateEmail(emailRequest.toLowerCase())
    }

    /**
     * Unlike updateEmail, the phone request is forwarded without any transformation.
     */
    override fun updatePhone(phoneRequest: PhoneRequest): Observable<BooleanResponse> {
        return remoteDataSource.updatePhone(phoneRequest)
    }

    override fun updateGender(genderRequest: GenderRequest): Observable<ProfileResponse> {
        return remoteDataSource.updateGender(genderRequest)
    }

    override fun updateBirthDay(birthdayRequest: BirthdayRequest): Observable<ProfileResponse> {
        return remoteDataSource.updateBirthDay(birthdayRequest)
    }

    override fun updateZipcode(zipcodeUpdateRequest: ZipcodeUpdateRequest): Observable<ProfileResponse> {
        return remoteDataSource.updateZipcode(zipcodeUpdateRequest)
    }

    override fun updateCountry(countryRequest: CountryRequest): Observable<ProfileResponse> {
        return remoteDataSource.updateCountry(countryRequest)
    }

    override fun updateCity(cityRequest: CityRequest): Observable<ProfileResponse> {
        return remoteDataSource.updateCity(cityRequest)
    }

    override fun updateState(stateRequest: StateRequest): Observable<ProfileResponse> {
        return remoteDataSource.updateState(stateRequest)
    }

    override fun updateBillingAddress(billingAddressRequest: BillingAddressRequest): Observable<ProfileResponse> {
        return remoteDataSource.updateBillingAddress(billingAddressRequest)
    }

    /**
     * Reads COUNTRIES from the same constants cache as getFundraisersTypes. A null map becomes
     * emptyMap(), so subscribers never receive null.
     */
    override fun getListCountry(): Observable<Map<String, String>> {
        return getConstants().map { data ->
            data.COUNTRIES ?: emptyMap()
        }
    }

    override fun submitZipCode(request: ZipCodeRequest): Observable<ProfileResponse> {
        return remoteDataSource.submitZipCode(request)
    }

    override fun checkFavorites(request: FavoritesRequest): Observable<FavoritesResponse> {
        return remoteDataSource.checkFavorites(request)
    }

    override fun unmarkFavorites(request: FavoritesRequest): Observable<FavoritesUnmarkResponse> {
        return remoteDataSource.unmarkFavorites(request)
    }

    override fun markFavorites(request: FavoritesRequest): Observable<FavoritesMarkResponse> {
        return remoteDataSource.markFavorites(request)
    }

    /**
     * As in updateEmail, the request goes through its own toLowerCase() before being sent.
     * forgotPasswordWithPhone below forwards its request unchanged.
     */
    override fun forgotPasswordWithEmail(email: ForgotPasswordEmailRequest): Observable<ForgotPasswordEmailResponse> {
        return remoteDataSource.forgotPasswordWithEmail(email.toLowerCase())
    }

    /**
     * Registration and logout of the device token both return DeviceIDResponse, and their request
     * types differ.
     */
    override fun fcmDeviceToken(deviceIDRequest: DeviceIDRequest): Observable<DeviceIDResponse> {
        return remoteDataSource.fcmDeviceToken(deviceIDRequest)
    }

    override fun fcmDeviceTokenLogout(deviceIDLogoutRequest: DeviceIDLogoutRequest): Observable<DeviceIDResponse> {
        return remoteDataSource.fcmDeviceTokenLogout(deviceIDLogoutRequest)
    }

    /**
     * Calls the plural getMyFundraisers on the remote source. fundraiserIds may be null, and
     * orders keeps insertion order as in getUsers.
     */
    override fun getMyFundraiser(page: Int, limit: Int, name: String, role: String, fundraiserIds: List<String>?, includeStatistic: Boolean, orders: LinkedHashMap<String, String>): Observable<FundraisersResponse> {
        return remoteDataSource.getMyFundraisers(page, limit, name, role, fundraiserIds, includeStatistic, orders)
    }

    /**
     * paginate, isSub and enabled are Ints here, while getCategories above takes Booleans. Both
     * return CategoryResponse.
     */
    override fun getBusinessCategories(paginate: Int, page: Int, limit: Int, type: String, isSub: Int, enabled: Int, filter: FundraisersFilter): Observable<CategoryResponse> {
        return remoteDataSource.getBusinessCategories(paginate, page, limit, type, isSub, enabled, filter)
    }

    override fun forgotPasswordWithPhone(phone: ForgotPasswordPhoneRequest): Observable<ForgotPasswordPhoneResponse> {
        return remoteDataSource.forgotPasswordWithPhone(phone)
    }

    override fun forgotPasswordVerifyOTP(otp: ForgotPasswordOTPRequest): Observable<ForgotPasswordOTPResponse> {
        return remoteDataSource.forgotPasswordVerifyOTP(otp)
    }

    override fun createAccountVerifyOTP(otp: CreateAccountOTPRequest): Observable<CreateAccountOTPResponse> {
        return remoteDataSource.createAccountVerifyOTP(otp)
    }

    /**
     * Verifying the old phone returns VerifyOTPResponse, whereas verifyOTPNewPhone returns
     * CreateAccountOTPResponse even though both take UpdatePhoneOTPRequest.
     */
    override fun verifyOTPOldPhone(otp: UpdatePhoneOTPRequest): Observable<VerifyOTPResponse> {
        return remoteDataSource.verifyOTPOldPhone(otp)
    }

    override fun verifyOTPNewPhone(otp: UpdatePhoneOTPRequest): Observable<CreateAccountOTPResponse> {
        return remoteDataSource.verifyOTPNewPhone(otp)
    }

    override fun createAccountResendOTP(request: ResendPhoneRequest): Observable<CreateAccountResendOTPResponse> {
        return remoteDataSource.createAccountResendOTP(request)
    }

    override fun createAccountResendEmail(request: ResendEmailRequest): Observable<CreateAccountResendEmailResponse> {
        return remoteDataSource.createAccountResendEmail(request)
    }

    override fun getPayments(): Observable<PaymentsResponse> {
        return remoteDataSource.getPayments()
    }

    override fun donatePaymentMethod(donatePaymentRequest: DonatePaymentRequest): Observable<DonatePaymentResponse> {
        return remoteDataSource.donatePaymentMethod(donatePaymentRequest)
    }

    override fun donationCard(donateCardRequest: DonationCardRequest): Observable<DonateCardResponse> {
        return remoteDataSource.donationCard(donateCardRequest)
    }

    override fun updateFundraiserStatus(id: String, request: UpdateStatusRequest): Observable<UpdateStatusRespone> {
        return remoteDataSource.updateFundraiserStatus(id, request)
    }

    /**
     * Comments, campaign managers and logs share the same id, cacheKey and page shape. This class
     * forwards them all without caching.
     */
    override fun getFundraiserComment(id: String, cacheKey: String, page: Int): Observable<FundraiserCommentsResponse> {
        return remoteDataSource.getFundraiserComment(id, cacheKey, page)
    }

    override fun getFundraiserCampaignManager(id: String, cacheKey: String, page: Int): Observable<FundraiserCampaignManagerResponse> {
        return remoteDataSource.getFundraiserCampaignManager(id, cacheKey, page)
    }

    override fun postFundraiserComment(commentRequest: CommentRequest): Observable<FundraiserCommentResponse> {
        return remoteDataSource.postFundraiserComment(commentRequest)
    }

    /**
     * The repository method is plural, but it calls the singular getFundraiserLog on the remote
     * source.
     */
    override fun getFundraiserLogs(id: String, cacheKey: String, page: Int): Observable<FundraiserLogsResponse> {
        return remoteDataSource.getFundraiserLog(id, cacheKey, page)
    }

    override fun postFundraiserLog(logRequest: LogRequest): Observable<FundraiserLogResponse> {
        return remoteDataSource.postFundraiserLog(logRequest)
    }

    override fun postFundraiserReport(reportDataRequest: ReportDataRequest): Observable<ReportDataResponse> {
        return remoteDataSource.postFundraiserReport(reportDataRequest)
    }

    override fun checkReport(ids: String): Observable<ReportDataResponse> {
        return remoteDataSource.checkReport(ids)
    }

    /**
     * Ordering comes as two strings, orderBy and orderType, instead of the LinkedHashMap used by
     * the list queries.
     */
    override fun getFundraiserDonor(id: String, cacheKey: String, page: Int, orderBy: String, orderType: String): Observable<FundraiserDonorsResponse> {
        return remoteDataSource.getFundraiserDonor(id, cacheKey, page, orderBy, orderType)
    }

    /**
     * userId may be null and is forwarded as null. It calls getFundraiserDonorByUserId on the
     * remote source.
     */
    override fun getFundraiserDonorsByUserId(id: String, userId: String?): Observable<FundraiserDonorsResponse> {
        return remoteDataSource.getFundraiserDonorByUserId(id, userId)
    }

    /**
     * The nullable status is forwarded as is, together with paging and ordering.
     */
    override fun getFundraiserDonation(id: String, cacheKey: String, page: Int, orderBy: String, orderType: String, status: String?): Observable<DonationsResponse> {
        return remoteDataSource.getFundraiserDonation(id, cacheKey, page, orderBy, orderType, status)
    }

    /**
     * Both userId and enabled may be null. Neither is defaulted here.
     */
    override fun getFundraiserParticipant(id: String, cacheKey: String, userId: String?, page: Int, orderBy: String, orderType: String, enabled: Boolean?): Observable<FundraiserParticipantsResponse> {
        return remoteDataSource.getFundraiserParticipant(id, cacheKey, userId, page, orderBy, orderType, enabled)
    }

    override fun postJoinFundraiser(id: String): Observable<JoinFundraiserResponse> {
        return remoteDataSource.postJoinFundraiser(id)
    }

    override fun patchRemoveCampaignManager(id: String, userId: String): Observable<RemoveCampaignManagerResponse> {
        return remoteDataSource.patchRemoveCampaignManager(id, userId)
    }

    override fun postAddCampaignManager(id: String, request: AddCampaignManagerRequest): Observable<AddCampaignManagerResponse> {
        return remoteDataSource.postAddCampaignManager(id, request)
    }

    override fun patchStatusParticipant(participantStatus: ParticipantStatusRequest): Observable<ParticipantStatusResponse> {
        return remoteDataSource.patchStatusParticipant(participantStatus)
    }

    override fun updateFundraiserDetail(id: String, request: CreateFundraiserRequest): Observable<FundraiserDetailResponse> {
        return remoteDataSource.updateFundraiserDetail(id, request)
    }

    override fun getStripeKeys(): Observable<KeysStripeResponse> {
        return remoteDataSource.getStripeKeys()
    }

    override fun checkRefCode(fundraiserId: String, refCode: String): Observable<FundraiserParticipantsResponse> {
        return remoteDataSource.checkRefCode(fundraiserId, refCode)
    }

    /**
     * Serves settings from cachedSettings unless forceRefresh is true or the cache is empty. In
     * those cases it goes to the network through getAndCacheSettings.
     */
    override fun getSettings(forceRefresh: Boolean): Observable<List<Setting>> {
        // The branch is chosen when getSettings is called, not when it is subscribed to. A second
        // call made before the first fetch emits still finds the cache empty and starts another
        // request.
        return if (forceRefresh || cachedSettings.isEmpty()) {
            getAndCacheSettings()
        } else {
            // Observable.just emits the cache list itself, not a copy. A later refresh clears and
            // refills that same list, so earlier subscribers holding it see the change.
            Observable.just(cachedSettings)
        }
    }

    /**
     * doOnNext runs before map, so the cache is replaced before any subscriber receives the list.
     * When response.data is null, the old cache stays in place and subscribers get an empty list.
     */
    private fun getAndCacheSettings(): Observable<List<Setting>> {
        return remoteDataSource.getSettings().doOnNext { response ->
            response.data?.let {
                // clear followed by addAll replaces the whole cache rather than appending, so
                // settings removed on the server disappear here too.
                cachedSettings.clear()
                cachedSettings.addAll(it)
            }
        }.map { it.data ?: emptyList() }
    }

    //--- Constants
    private var cachedConstants: ConstantsResponse.Data? = null

    /**
     * Same caching rule as getSettings, but keyed on null instead of empty. Both callers in this
     * class use the default forceRefresh = false, so after the first successful fetch they never
     * reach the network again.
     */
    private fun getConstants(forceRefresh: Boolean = false): Observable<ConstantsResponse.Data> {
        return if (forceRefresh || cachedConstants == null) {
            getAndCacheConstants()
        } else {
            // The !! cannot throw here: cachedConstants is only ever assigned non-null values, so
            // once the null check passes it stays non-null.
            Observable.just(cachedConstants!!)
        }
    }

    /**
     * Caches the data in doOnNext before it reaches the subscriber. A response without data leaves
     * cachedConstants as it was, so the next getConstants call fetches again.
     */
    private fun getAndCacheConstants(): Observable<ConstantsResponse.Data> {
        return remoteDataSource.getConstants().doOnNext { response ->
            response.data?.let {
                cachedConstants = it
            }
        }.map { it.data }
    }

    /**
     * Returns the remote source's Boolean directly, with no response wrapper to unwrap.
     */
    override fun checkIdentifierNumber(number: String): Observable<Boolean> {
        return remoteDataSource.checkIdentifierNumber(number)
    }

    /**
     * The query parameters are a plain String map passed straight through, with no paging
     * arguments of their own.
     */
    override fun getMyCoupons(params: Map<String, String>): Observable<CouponsResponse> {
        return remoteDataSource.getMyCoupons(params)
    }

    /**
     * The result type is Any, so subscribers get no typed response from this call.
     */
    override fun updateFavoriteCoupons(request: UpdateFavoriteCouponsRequest): Observable<Any> {
        return remoteDataSource.updateFavoriteCoupons(request)
    }

    override fun deleteAccount(): Observable<DeleteAccountResponse> {
        return remoteDataSource.deleteAccount()
    }

    /**
     * earnType may be null. paginate and includeHistory are Int flags, as in
     * getBusinessCategories.
     */
    override fun getPointsHistory(paginate: Int, page: Int, limit: Int, includeHistory: Int, earnType: String?): Observable<PointResponse> {
        return remoteDataSource.getPointsHistory(paginate, page, limit, includeHistory, earnType)
    }

    override fun getMyDonation(paginate: Int, page: Int): Observable<DonateResponse> {
        return remoteDataSource.getMyDonation(paginate, page)
    }

    /**
     * Notifications page by offset and limit, like getFavoritesFundraiser.
     */
    override fun getNotifications(offset: Int, limit: Int): Observable<C4PNotificationsResponse> {
        return remoteDataSource.getNotifications(offset, limit)
    }

    override fun getNotificationDetail(id: String): Observable<C4PNotificationResponse> {
        return remoteDataSource.getNotificationDetail(id)
    }

    override fun markReadNotification(id: String): Observable<C4PNotificationResponse> {
        return remoteDataSource.markReadNotification(id)
    }

    /**
     * The remote source's Int is returned as is.
     */
    override fun postShareFundraiserId(id: String): Observable<Int> {
        return remoteDataSource.postShareFundraiserId(id)
    }

    override fun getNotificationsNumber(): Observable<NotificationsNumberResponse> {
        return remoteDataSource.getNotificationsNumber()
    }

    override fun getTaxReceipt(request: TaxReceiptRequest): Observable<ExportReceiptResponse> {
        return remoteDataSource.getTaxReceipt(request)
    }

    /**
     * Both fundraiser exports take the same ExportFundraiserStatRequest and return
     * ExportReceiptResponse, the same type getTaxReceipt returns.
     */
    override fun exportFundraiserParticipants(request: ExportFundraiserStatRequest): Observable<ExportReceiptResponse> {
        return remoteDataSource.exportFundraiserParticipants(request)
    }

    override fun exportFundraiserDonors(request: ExportFundraiserStatRequest): Observable<ExportReceiptResponse> {
        return remoteDataSource.exportFundraiserDonors(request)
    }

    override fun connect(request: ConnectStripeRequest): Observable<StripeAccountConnectResponse> {
        return remoteDataSource.connect(request)
    }

    /**
     * Returns true only when the response carries non-null data. Any error becomes false through
     * onErrorReturnItem, so subscribers never get onError from this stream.
     */
    override fun getApiVersion(): Observable<Boolean> {
        return remoteDataSource.getApiVersion()
                .map { it.data != null }
                .onErrorReturnItem(false)
    }

    override fun getFundraiserState(id: String): Observable<FundraiserStateResponse> {
        return remoteDataSource.getFundraiserState(id)
    }

    /**
     * The code is forwarded unchanged and the SimpleResponse is returned as is.
     */
    override fun checkUserCode(code: String): Observable<SimpleResponse> {
        return remoteDataSource.checkUserCode(code)
    }
}
