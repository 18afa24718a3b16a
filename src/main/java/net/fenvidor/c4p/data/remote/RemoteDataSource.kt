/*
 * Declares the operations a data source must provide for sign-in, fundraisers, profile, donations
 * and points, notifications, businesses and deals, grouped under the comment headings. Every
 * method returns an RxJava 2 Observable typed to a response model, so callers compose, subscribe
 * and pick schedulers themselves; threading, caching and error handling live only in whatever
 * class implements it. Inputs are either plain parameters or request model objects, and many calls
 * share one response type, so changing such a model affects every method that returns it. Paging
 * is chosen per method, some by page number and some by offset.
 */
package net.fenvidor.c4p.data.remote

import android.net.Uri

import io.reactivex.Observable

import java.util.LinkedHashMap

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
import net.fenvidor.c4p.ui.fragment.fundraisers.adapter.FundraisersFilter

/**
 * Implementations must supply every member, since none has a body. The only default values are the
 * two null defaults on getFundraisers. In Kotlin these are fixed at the interface and an override
 * may not redeclare them, so callers through this type always get null when they omit those
 * arguments.
 */
interface RemoteDataSource {

    // auth
    fun login(username: String, password: String, device_id: String, device_token: String): Observable<LoginResponse>

    /**
     * Takes the same device id and token pair as login and yields the same LoginResponse, so both
     * sign-in routes feed one result model.
     */
    fun socialLogin(provider: String, token: String, device_id: String, device_token: String): Observable<LoginResponse>

    fun activateUser(code: String): Observable<ActivationCodeResponse>

    /**
     * Either email or phoneNumber is given; refCode is null without a referral.
     */
    fun createAccount(
        firstName: String,
        lastName: String,
        email: String?,
        phoneNumber: String?,
        password: String,
        refCode: String?): Observable<CreateAccountResponse>

    /**
     * Its response type CreateAccountOTPResponse is also what verifyOTPNewPhone returns, so a
     * change to that model touches both flows.
     */
    fun createAccountVerifyOTP(otp: CreateAccountOTPRequest): Observable<CreateAccountOTPResponse>

    /**
     * The phone and email resend calls each take their own request type and return distinct
     * response types, even though both repeat a sign-up step.
     */
    fun createAccountResendOTP(request: ResendPhoneRequest): Observable<CreateAccountResendOTPResponse>

    fun createAccountResendEmail(request: ResendEmailRequest): Observable<CreateAccountResendEmailResponse>

    fun checkUserCode(code: String): Observable<SimpleResponse>

    /**
     * For password recovery, this interface has an OTP verification call only for the phone route
     * (forgotPasswordVerifyOTP). The email route below has no matching verify method here.
     */
    fun forgotPasswordWithPhone(phoneRequest: ForgotPasswordPhoneRequest): Observable<ForgotPasswordPhoneResponse>

    fun forgotPasswordVerifyOTP(otp: ForgotPasswordOTPRequest): Observable<ForgotPasswordOTPResponse>

    fun forgotPasswordWithEmail(emailRequest: ForgotPasswordEmailRequest): Observable<ForgotPasswordEmailResponse>

    /**
     * Both phone-change verifiers take the same UpdatePhoneOTPRequest, but the new-phone call
     * returns CreateAccountOTPResponse and the old-phone call returns VerifyOTPResponse. The same
     * request shape therefore parses into two different results.
     */
    fun verifyOTPNewPhone(otp: UpdatePhoneOTPRequest): Observable<CreateAccountOTPResponse>

    fun verifyOTPOldPhone(otp: UpdatePhoneOTPRequest): Observable<VerifyOTPResponse>

    /**
     * Takes both passwords as plain strings rather than a request model, unlike most other update
     * calls here.
     */
    fun changePassword(oldPass: String, newPass: String): Observable<ChangePasswordResponse>


    // fundraiser
    fun getFundraisers(page: Int,
                       limit: Int,
                       status: List<String>?,
                       name: String,
                       zipCode: String? = null,
                       combinedFilter: String? = null,
                       orders: LinkedHashMap<String, String>

    ): Observable<FundraisersResponse>

    /**
     * Pages by offset, not by page number as getFundraisers does. A LinkedHashMap iterates in
     * insertion order, so whatever consumes orders sees the entries in the order the caller put
     * them.
     */
    fun getFavoritesFundraisers(offset: Int,
                                limit: Int,
                                favorite: Boolean,
                                name: String,
                                orders: LinkedHashMap<String, String>
    ): Observable<FundraisersResponse>

    /**
     * fundraiserIds may be null, which sends no id filter at all.
     */
    fun getMyFundraisers(
        page: Int,
        limit: Int,
        name: String,
        role: String,
        fundraiserIds: List<String>?,
        includeStatistic: Boolean,
        orders: LinkedHashMap<String, String>): Observable<FundraisersResponse>

    /**
     * useCache decides cache use independently of the modifiedAt timestamp.
     */
    fun getFundraiserDetail(id: String, useCache: Boolean, modifiedAt: String): Observable<FundraiserDetailResponse>

    /**
     * Takes a list of ids and a cache flag, but no modified timestamp, unlike getFundraiserDetail.
     */
    fun getFundraiserStatistic(ids: List<String>,
                               useCache: Boolean
    ): Observable<FundraiserStatisticResponse>

    /**
     * Returns a bare String. getApiVersion further down returns a typed ApiVersionResponse
     * instead, so the two are separate calls with different result shapes.
     */
    fun getVersion(): Observable<String>

    /**
     * Combines a cache key with paging and free-form orderBy and orderType strings. status is
     * nullable, so a caller can omit it entirely.
     */
    fun getFundraiserDonation(id: String,
                              cacheKey: String,
                              page: Int,
                              orderBy: String,
                              orderType: String,
                              status: String?
    ): Observable<DonationsResponse>

    /**
     * Takes only the id: no cache key and no paging.
     */
    fun getFundraiserState(id: String): Observable<FundraiserStateResponse>

    /**
     * Same parameter shape as getFundraiserDonation minus the status filter.
     */
    fun getFundraiserDonor(id: String,
                           cacheKey: String,
                           page: Int,
                           orderBy: String,
                           orderType: String
    ): Observable<FundraiserDonorsResponse>

    /**
     * userId may be null, and there is no page or cache key, unlike getFundraiserDonor.
     */
    fun getFundraiserDonorByUserId(id: String, userId: String?): Observable<FundraiserDonorsResponse>

    /**
     * Both userId and enabled are nullable, so enabled can be true, false or absent. The call
     * therefore has three possible cases for that filter.
     */
    fun getFundraiserParticipant(
        id: String,
        cacheKey: String,
        userId: String?,
        page: Int,
        orderBy: String,
        orderType: String,
        enabled: Boolean?
    ): Observable<FundraiserParticipantsResponse>

    /**
     * Paged read of logs keyed by a cache key. postFundraiserLog writes single entries through a
     * separate request model.
     */
    fun getFundraiserLog(id: String, cacheKey: String, page: Int): Observable<FundraiserLogsResponse>

    fun postFundraiserLog(logRequest: LogRequest): Observable<FundraiserLogResponse>

    /**
     * Paged comment reads mirror getFundraiserLog's parameters. Posting goes through
     * CommentRequest instead.
     */
    fun getFundraiserComment(id: String, cacheKey: String, page: Int): Observable<FundraiserCommentsResponse>

    fun postFundraiserComment(commentRequest: CommentRequest): Observable<FundraiserCommentResponse>

    /**
     * Returns the same ReportDataResponse as checkReport in the deals section.
     */
    fun postFundraiserReport(reportDataRequest: ReportDataRequest): Observable<ReportDataResponse>

    fun patchStatusParticipant(participantStatus: ParticipantStatusRequest): Observable<ParticipantStatusResponse>

    /**
     * paginate and live are Booleans here, while getBusinessCategories takes the similar flags as
     * Int.
     */
    fun getCategories(paginate: Boolean, type: String, fundraiserType: String?, live: Boolean): Observable<CategoryResponse>

    fun getPayments(): Observable<PaymentsResponse>

    /**
     * The donor and participant exports share ExportFundraiserStatRequest. Both return
     * ExportReceiptResponse, as getTaxReceipt does.
     */
    fun exportFundraiserDonors(request: ExportFundraiserStatRequest): Observable<ExportReceiptResponse>

    fun exportFundraiserParticipants(request: ExportFundraiserStatRequest): Observable<ExportReceiptResponse>

    /**
     * Returns a bare Int rather than a response model.
     */
    fun postShareFundraiserId(id: String): Observable<Int>

    /**
     * orders is a LinkedHashMap, so its entry order is the insertion order the caller chose.
     */
    fun getUsers(page: Int, limit: Int, keyword: String, orders:

    LinkedHashMap<String, String>): Observable<UsersResponse>


    /**
     * The submit flag is passed alongside the request. The same CreateFundraiserRequest type is
     * reused by updateFundraiserDetail.
     */
    fun createFundraiser(request: CreateFundraiserRequest, submit: Boolean): Observable<CreateFundraiserResponse>

    /**
     * Accepts Android content Uris, not files or bytes. It returns the same FileUrlsResponse as
     * getFileUrls.
     */
    fun uploadImages(category: String, images: List<Uri>): Observable<FileUrlsResponse>

    fun getFileUrls(ids: List<String>): Observable<FileUrlsResponse>

    /**
     * Paged and cache-keyed like the other per-fundraiser list calls.
     */
    fun getFundraiserCampaignManager(id: String, cacheKey: String, page: Int): Observable<FundraiserCampaignManagerResponse>

    fun postJoinFundraiser(id: String): Observable<JoinFundraiserResponse>

    /**
     * Adding a manager takes a request object, while removal below needs only the fundraiser id
     * and a bare userId.
     */
    fun postAddCampaignManager(id: String, request: AddCampaignManagerRequest): Observable<AddCampaignManagerResponse>

    fun patchRemoveCampaignManager(id: String, userId: String): Observable<RemoveCampaignManagerResponse>

    /**
     * Returns FundraiserDetailResponse, the same type getFundraiserDetail yields, rather than
     * CreateFundraiserResponse.
     */
    fun updateFundraiserDetail(id: String, request: CreateFundraiserRequest): Observable<FundraiserDetailResponse>

    /**
     * Returns a participants response, not a simple yes or no.
     */
    fun checkRefCode(fundraiserId: String, refCode: String): Observable<FundraiserParticipantsResponse>

    fun updateFundraiserStatus(id: String, request: UpdateStatusRequest): Observable<UpdateStatusRespone>

    // profile

    fun updateName(nameRequest: NameRequest): Observable<ProfileResponse>

    /**
     * Each field update in this block takes its own request type and returns a full
     * ProfileResponse.
     */
    fun updateBirthDay(birthdayRequest: BirthdayRequest): Observable<ProfileResponse>

    fun updateGender(genderRequest: GenderRequest): Observable<ProfileResponse>

    fun updateBillingAddress(billingAddressRequest: BillingAddressRequest): Observable<ProfileResponse>

    fun updateCountry(countryRequest: CountryRequest): Observable<ProfileResponse>

    fun updateState(stateRequest: StateRequest): Observable<ProfileResponse>

    fun updateCity(cityRequest: CityRequest): Observable<ProfileResponse>

    /**
     * submitZipCode and updateZipcode below both return ProfileResponse. They take different
     * request types, ZipCodeRequest and ZipcodeUpdateRequest.
     */
    fun submitZipCode(request: ZipCodeRequest): Observable<ProfileResponse>

    fun updateZipcode(zipcodeUpdateRequest: ZipcodeUpdateRequest): Observable<ProfileResponse>

    fun getProfile(): Observable<ProfileResponse>

    /**
     * Takes no parameters, like getProfile and deleteAccount.
     */
    fun getSettings(): Observable<SettingResponse>

    fun deleteAccount(): Observable<DeleteAccountResponse>

    /**
     * Email and phone updates return BooleanResponse rather than ProfileResponse. Callers get no
     * updated profile from them; getProfile is the call here that returns one.
     */
    fun updateEmail(emailRequest: EmailRequest): Observable<BooleanResponse>

    fun updatePhone(phoneRequest: PhoneRequest): Observable<BooleanResponse>

    /**
     * Unlike uploadImages, the avatar goes through a PhotoRequest model and comes back as a
     * ProfileResponse.
     */
    fun uploadAvatar(photoRequest: PhotoRequest): Observable<ProfileResponse>

    // donation
    fun getMyDonation(paginate: Int, page: Int): Observable<DonateResponse>

    /**
     * Location is optional through nullable coordinates, and paging is by offset. The filter type
     * comes from the UI fundraisers adapter package, so changes there change this signature.
     */
    fun getFavoritesBusiness(
        userLat: Double?,
        userLng: Double?,
        offset: Int,
        limit: Int,
        favorite: Boolean,
        filter: FundraisersFilter,
        name: String
    ): Observable<BusinessesResponse>


    fun getMyPoints(): Observable<MyPointsResponse>

    /**
     * Takes no parameters and returns ConstantsResponse.
     */
    fun getConstants(): Observable<ConstantsResponse>

    fun donatePaymentMethod(donatePaymentRequest: DonatePaymentRequest): Observable<DonatePaymentResponse>

    /**
     * paginate and includeHistory are Int rather than Boolean, so any integer compiles. earnType
     * is nullable and may be left out.
     */
    fun getPointsHistory(paginate: Int, page: Int, limit: Int, includeHistory: Int, earnType: String?): Observable<PointResponse>

    fun getTaxReceipt(request: TaxReceiptRequest): Observable<ExportReceiptResponse>

    /**
     * Card donations use DonationCardRequest and return DonateCardResponse, separate from the
     * payment-method call above.
     */
    fun donationCard(donationCardRequest: DonationCardRequest): Observable<DonateCardResponse>

    fun getStripeKeys(): Observable<KeysStripeResponse>

    /**
     * Takes ConnectStripeRequest, while getStripeKeys above takes no parameters.
     */
    fun connect(request: ConnectStripeRequest): Observable<StripeAccountConnectResponse>

    /**
     * Registering and clearing the device token use different request types but share
     * DeviceIDResponse.
     */
    fun fcmDeviceToken(deviceIDRequest: DeviceIDRequest): Observable<DeviceIDResponse>

    fun fcmDeviceTokenLogout(deviceIDLogoutRequest: DeviceIDLogoutRequest): Observable<DeviceIDResponse>

    // notification

    fun getNotificationsNumber(): Observable<NotificationsNumberResponse>

    /**
     * Paged by offset and limit, like getFavoritesFundraisers.
     */
    fun getNotifications(offset: Int, limit: Int): Observable<C4PNotificationsResponse>

    /**
     * Detail and mark-read both return C4PNotificationResponse, so one model serves a read and a
     * state change.
     */
    fun getNotificationDetail(id: String): Observable<C4PNotificationResponse>

    fun markReadNotification(id: String): Observable<C4PNotificationResponse>


    // business

    fun getBusinesses(
        page: Int,
        limit: Int,
        categories: String?,
        keyword: String,
        isLive: Int,
        filter: FundraisersFilter,
        name: String,
        userLat: Double?,
        userLng: Double?
    ): Observable<BusinessesResponse>

    /**
     * Same parameters as getBusinesses without the two coordinate arguments.
     */
    fun getBusinessesNotLocation(
        page: Int,
        limit: Int,
        categories: String?,
        keyword: String,
        isLive: Int,
        filter: FundraisersFilter,
        name: String
    ): Observable<BusinessesResponse>

    /**
     * Every flag here is an Int, including paginate, isSub and enabled. It shares CategoryResponse
     * with getCategories, which uses Booleans.
     */
    fun getBusinessCategories(
        paginate: Int,
        page: Int,
        limit: Int,
        type: String,
        isSub: Int,
        enabled: Int,
        filter: FundraisersFilter,
    ): Observable<CategoryResponse>

    //deals

    fun getDeals(page: Int,
                 limit: Int,
                 filter: FundraisersFilter,
                 name: String
    ): Observable<DealResponse>

    /**
     * Reads a single deal with a cache key, like the fundraiser list calls.
     */
    fun getDealById(id: String, cacheKey: String): Observable<DealDataResponse>


    /**
     * claimDeal and postLocationRedeem take the same ClaimDataRequest and return the same
     * ClaimableResponse.
     */
    fun claimDeal(id: String, request: ClaimDataRequest): Observable<ClaimableResponse>

    /**
     * ids is one String rather than a list, unlike getFundraiserStatistic. Joining several ids
     * therefore falls to the caller.
     */
    fun checkClaimable(ids: String): Observable<ClaimDataResponse>

    fun checkReport(ids: String): Observable<ReportDataResponse>

    /**
     * Coupon lookup and postRedeem both return ClaimableResponse, as the claim calls do.
     */
    fun getCouponById(id: String): Observable<ClaimableResponse>

    fun postRedeem(id: String): Observable<ClaimableResponse>

    fun postLocationRedeem(id: String, request: ClaimDataRequest): Observable<ClaimableResponse>

    fun getApiVersion(): Observable<ApiVersionResponse>

    /**
     * Returns Observable of Any, so callers get an untyped result.
     */
    fun updateFavoriteCoupons(request: UpdateFavoriteCouponsRequest): Observable<Any>

    /**
     * Takes a raw string map instead of typed parameters, so any key compiles and nothing is
     * checked at compile time.
     */
    fun getMyCoupons(params: Map<String, String>): Observable<CouponsResponse>

    /**
     * Marking, unmarking and checking favorites all take FavoritesRequest but return three
     * different response types.
     */
    fun markFavorites(request: FavoritesRequest): Observable<FavoritesMarkResponse>

    fun unmarkFavorites(request: FavoritesRequest): Observable<FavoritesUnmarkResponse>

    fun checkFavorites(request: FavoritesRequest): Observable<FavoritesResponse>

    /**
     * Returns a bare Boolean for the given number.
     */
    fun checkIdentifierNumber(number: String): Observable<Boolean>
}
