/*
 * Declares the app's remote HTTP API as a Retrofit interface. Each method pairs an HTTP verb and
 * path with path, query, header or body parameters, and Retrofit builds the implementation that
 * assembles and sends the request. Every method returns an RxJava Observable, so with Retrofit's
 * RxJava call adapter nothing is sent until subscription, and each new subscription sends its own
 * request. Nullable query and header parameters are dropped from the request when null. Paths
 * without a leading slash resolve against the configured base URL, while those starting with "/"
 * resolve from the host root.
 */
package net.fenvidor.c4p.data.remote.service

import io.reactivex.Observable

import kotlin.Unit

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
import net.fenvidor.c4p.data.remote.model.request.SocialLoginRequest
import net.fenvidor.c4p.data.remote.model.request.StateRequest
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

import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * ApiService handle all endpoint here
 * */

interface ApiService {

    /** public/me */

    @GET("public/me/reported-fundraisers")
    fun checkReport(@Query("ids") ids: String): Observable<ReportDataResponse>

    /**
     * The request object becomes the POST body through whatever converter the Retrofit instance is
     * built with. A non-2xx status reaches the subscriber as an error rather than as a
     * ChangePasswordResponse.
     */
    @POST("public/me/change-password")
    fun changePassword(@Body body: ChangePasswordRequest): Observable<ChangePasswordResponse>

    /**
     * The call carries no id, body or query, so the account it targets is not named in the call
     * itself. It is a DELETE on the same path that getProfile reads and the profile update methods
     * PATCH.
     */
    @DELETE("public/me")
    fun deleteAccount(): Observable<DeleteAccountResponse>

    /**
     * This POST has no body; the only input is purpose, sent as a query parameter.
     * createAccountResendOTP below uses the same pattern.
     */
    @POST("public/me/resend-email-verification")
    fun createAccountResendEmail(@Query("purpose") purpose: String): Observable<CreateAccountResendEmailResponse>

    /**
     * The phone counterpart of createAccountResendEmail, with purpose again the sole query value.
     * Its response type is separate from the email one.
     */
    @POST("public/me/resend-phone-number-verification")
    fun createAccountResendOTP(@Query("purpose") purpose: String): Observable<CreateAccountResendOTPResponse>

    /**
     * This is a PUT with a body rather than a POST. It parses into CreateAccountOTPResponse, the
     * same type verifyOTPNewPhone returns.
     */
    @PUT("public/me/verify-phone-number")
    fun createAccountVerifyOTP(@Body body: CreateAccountOTPRequest): Observable<CreateAccountOTPResponse>

    /**
     * All three query values are non-null Strings, so each is always in the URL, even when empty.
     * Any date format for created_from and created_to is left to the caller and server.
     */
    @GET("public/me/donations/tax-receipt")
    fun getExportTaxReceipt(
        @Query(value = "created_from") created_from: String,
        @Query(value = "created_to") created_to: String,
        @Query(value = "send_to") send_to: String
    ): Observable<ExportReceiptResponse>

    /**
     * page, limit, name and role are always sent, and fundraiserIds and orders are left out when
     * null. For example, (1, 20, "", "r", null, null) requests
     * public/me/fundraisers?page=1&limit=20&name=&role=r.
     */
    @GET("public/me/fundraisers")
    fun getMyFundraisers(
        @Query(value = "page") page: Int,
        @Query(value = "limit") limit: Int,
        @Query(value = "name") name: String,
        @Query(value = "role") role: String,
        @Query(value = "fundraiser_ids") fundraiserIds: String?,
        @Query(value = "orders") orders: String?
    ): Observable<FundraisersResponse>

    /**
     * Takes no parameters; the request is identical on every call.
     */
    @GET("public/me/payment-methods")
    fun getMyPaymentMethods(): Observable<PaymentsResponse>

    /**
     * This uses the same path as getPointsHistory but sends no query parameters. It parses the
     * result into MyPointsResponse instead of PointResponse.
     */
    @GET("public/me/points")
    fun getMyPoint(): Observable<MyPointsResponse>

    /**
     * Takes no parameters and returns only a count, not the notifications themselves.
     */
    @GET("public/me/notifications/unread")
    fun getUnreadNotificationsNumber(): Observable<NotificationsNumberResponse>

    /**
     * This list pages by offset and limit, unlike the page-based calls such as getMyFundraisers.
     */
    @GET("public/me/notifications")
    fun getNotifications(
        @Query(value = "offset") offset: Int,
        @Query(value = "limit") limit: Int
    ): Observable<C4PNotificationsResponse>

    /**
     * A PATCH to a dedicated path rather than to public/me, answered with a BooleanResponse
     * instead of the updated profile. updatePhone follows the same shape.
     */
    @PATCH("public/me/email")
    fun updateEmail(@Body body: EmailRequest): Observable<BooleanResponse>

    /**
     * Retrofit URL-encodes the fundraiserId path segment. The response type is shared with
     * getExportTaxReceipt and exportFundraiserParticipants, and all four query and path values are
     * required.
     */
    @GET("public/me/fundraisers/{id}/donors/export")
    fun exportFundraiserDonors(
        @Path(value = "id") fundraiserId: String,
        @Query(value = "send_to") send_to: String,
        @Query(value = "order_by") orderBy: String,
        @Query(value = "order_type") orderType: String
    ): Observable<ExportReceiptResponse>

    /**
     * Mirrors exportFundraiserDonors, with the same four inputs and response type, but targets the
     * participants sub-path.
     */
    @GET("public/me/fundraisers/{id}/participants/export")
    fun exportFundraiserParticipants(
        @Path(value = "id") fundraiserId: String,
        @Query(value = "send_to") send_to: String,
        @Query(value = "order_by") orderBy: String,
        @Query(value = "order_type") orderType: String
    ): Observable<ExportReceiptResponse>


    /**
     * Same shape as updateEmail: a PATCH to its own path with a BooleanResponse result.
     */
    @PATCH("public/me/phone-number")
    fun updatePhone(@Body body: PhoneRequest): Observable<BooleanResponse>

    /**
     * ids is a single string passed through unchanged. Any joining of several ids into it happens
     * at the call site.
     */
    @GET("public/me/deals/claimable")
    fun getClaimable(@Query(value = "ids") ids: String): Observable<ClaimDataResponse>

    /**
     * Fetches the profile that the public/me PATCH methods below also return after each update.
     */
    @GET("public/me")
    fun getProfile(): Observable<ProfileResponse>

    /**
     * Each map entry becomes one query parameter, and an empty map sends none. Retrofit rejects a
     * null key or value in a QueryMap with an exception when the request is built.
     */
    @GET("public/me/coupons")
    fun getMyCoupons(
        @QueryMap()
        params: Map<String, String>
    ): Observable<CouponsResponse>

    /**
     * Pages by offset and limit like getNotifications. name is always sent, even if empty, and
     * orders is left out when null.
     */
    @GET("public/me/favorite/fundraiser")
    fun getFavoritesFundraisers(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("name") name: String,
        @Query("orders") orders: String?
    ): Observable<FundraisersResponse>

    /**
     * userLat and userLng are nullable and dropped independently, so a request can carry one
     * coordinate without the other if only one is null.
     */
    @GET("public/me/favorite/business")
    fun getFavoritesBusiness(
        @Query("user_lat") userLat: Double?,
        @Query("user_lng") userLng: Double?,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("name") name: String
    ): Observable<BusinessesResponse>

    /**
     * paginate is an Int flag sent as a number next to page. No limit is sent, so page size is not
     * chosen by the caller here.
     */
    @GET("public/me/donations")
    fun getMyDonation(
        @Query("paginate") paginate: Int,
        @Query("page") page: Int
    ): Observable<DonateResponse>

    /**
     * Same path as getPointsHistory's sibling getMyPoint, but with paging and history flags.
     * includeHistory is sent as a number, and earnType is left out when null.
     */
    @GET("public/me/points")
    fun getPointsHistory(
        @Query(value = "paginate") paginate: Int,
        @Query(value = "page") page: Int,
        @Query(value = "limit") limit: Int,
        @Query(value = "include_history") includeHistory: Int,
        @Query(value = "earn_type") earnType: String?
    ): Observable<PointResponse>

    /**
     * Ten methods PATCH this same public/me path, each with a different request type. The fields
     * the server receives are whatever that type serializes, and each returns the updated profile.
     */
    @PATCH("public/me")
    fun updateZipcode(@Body body: ZipcodeUpdateRequest): Observable<ProfileResponse>

    /**
     * Differs from the other public/me PATCH calls only in its BirthdayRequest body.
     */
    @PATCH("public/me")
    fun updateBirthDay(@Body body: BirthdayRequest): Observable<ProfileResponse>

    /**
     * Only the NameRequest body distinguishes this call from its siblings on the same path.
     */
    @PATCH("public/me")
    fun updateName(@Body body: NameRequest): Observable<ProfileResponse>

    /**
     * Same path and response as the other profile updates; only the body type differs.
     */
    @PATCH("public/me")
    fun updateCountry(@Body body: CountryRequest): Observable<ProfileResponse>

    /**
     * Same path and response as the other profile updates, with a GenderRequest body.
     */
    @PATCH("public/me")
    fun updateGender(@Body body: GenderRequest): Observable<ProfileResponse>

    /**
     * Same path and response as the other profile updates, with a StateRequest body.
     */
    @PATCH("public/me")
    fun updateState(@Body body: StateRequest): Observable<ProfileResponse>

    /**
     * Same path and response as the other profile updates, with a CityRequest body.
     */
    @PATCH("public/me")
    fun updateCity(@Body body: CityRequest): Observable<ProfileResponse>

    /**
     * Despite the name, this is a profile PATCH with a PhotoRequest body, not a file upload. Raw
     * file content goes through uploadFiles as a RequestBody.
     */
    @PATCH("public/me")
    fun uploadAvatar(@Body body: PhotoRequest): Observable<ProfileResponse>

    /**
     * Same path and response as the other profile updates, with a BillingAddressRequest body.
     */
    @PATCH("public/me")
    fun updateBillingAddress(@Body body: BillingAddressRequest): Observable<ProfileResponse>

    /**
     * Hits the same path as updateZipcode but sends a ZipCodeRequest instead of a
     * ZipcodeUpdateRequest, so the serialized fields can differ.
     */
    @PATCH("public/me")
    fun submitZipCode(@Body body: ZipCodeRequest): Observable<ProfileResponse>

    /** end public/me */

    /** public/files */
    @POST("public/files")
    fun uploadFiles(@Body files: RequestBody): Observable<FileUrlsResponse>

    /**
     * Shares FileUrlsResponse with uploadFiles. ids is passed through as a single query string.
     */
    @GET("public/files/urls")
    fun getFileUrls(@Query(value = "ids") ids: String): Observable<FileUrlsResponse>
    /** public/files */

    @POST("login")
    fun login(@Body body: LoginRequest): Observable<LoginResponse>

    /**
     * Returns the same LoginResponse type as login, so both sign-in paths can feed the same
     * handling.
     */
    @POST("social-login")
    fun socialLogin(@Body body: SocialLoginRequest): Observable<LoginResponse>

    /**
     * Unlike the other reset calls, this path has no "public/" prefix, so it resolves directly
     * under the base URL.
     */
    @POST("resetting/otp-token-exchange")
    fun forgotPasswordVerifyOTP(@Body body: ForgotPasswordOTPRequest): Observable<ForgotPasswordOTPResponse>

    /**
     * Shares this endpoint with forgotPasswordWithPhone. Only the body type, and so the serialized
     * fields, tells the server which flow is meant.
     */
    @POST("public/resetting/request")
    fun forgotPasswordWithEmail(@Body body: ForgotPasswordEmailRequest): Observable<ForgotPasswordEmailResponse>

    /**
     * Same endpoint as forgotPasswordWithEmail, with a phone-specific body and response type.
     */
    @POST("public/resetting/request")
    fun forgotPasswordWithPhone(@Body body: ForgotPasswordPhoneRequest): Observable<ForgotPasswordPhoneResponse>

    /**
     * Posts the same UpdatePhoneOTPRequest body as verifyOTPOldPhone to a sibling path. It parses
     * into the create-account OTP response type.
     */
    @POST("public/change-phone-number/verify")
    fun verifyOTPNewPhone(@Body body: UpdatePhoneOTPRequest): Observable<CreateAccountOTPResponse>

    /**
     * Uses the same body type as verifyOTPNewPhone, but the confirm path's result is parsed as
     * VerifyOTPResponse.
     */
    @POST("public/change-phone-number/confirm")
    fun verifyOTPOldPhone(@Body body: UpdatePhoneOTPRequest): Observable<VerifyOTPResponse>

    /**
     * Shares PATCH public/device-token with fcmDeviceIDLogout, and the two differ only in their
     * body type.
     */
    @PATCH("public/device-token")
    fun fcmDeviceID(@Body body: DeviceIDRequest): Observable<DeviceIDResponse>

    /**
     * Same endpoint and response type as fcmDeviceID, with a DeviceIDLogoutRequest body.
     */
    @PATCH("public/device-token")
    fun fcmDeviceIDLogout(@Body body: DeviceIDLogoutRequest): Observable<DeviceIDResponse>

    /**
     * The Kotlin parameter cacheKey is sent as the paginate query value, and filter_keys is sent
     * as names. Both are always included.
     */
    @GET("public/constants")
    fun getConstants(@Query(value = "paginate") cacheKey: Int, @Query(value = "names") filter_keys: String): Observable<ConstantsResponse>

    /**
     * The URL has no id, so which participant changes is carried only in the body.
     */
    @PATCH("public/fundraisers/participants")
    fun patchStatusParticipant(@Body body: ParticipantStatusRequest): Observable<ParticipantStatusResponse>

    /**
     * name is sent under the keyword query key. status, zipCode, combinedFilters and orders are
     * each left out when null.
     */
    @GET("public/fundraisers")
    fun getFundraisers(
        @Query(value = "page") page: Int,
        @Query(value = "limit") limit: Int,
        @Query(value = "status") status: String?,
        @Query(value = "keyword") name: String,
        @Query(value = "user_zipcode") zipCode: String?,
        @Query(value = "combined_filters") combinedFilters: String?,
        @Query(value = "orders") orders: String?

    ): Observable<FundraisersResponse>

    /**
     * A null Cache-Control, the default for Kotlin callers, sends no such header. t carries
     * modifiedAt, so the same id with a different modifiedAt gives a different URL and a separate
     * entry in any URL-keyed cache.
     */
    @GET("public/fundraisers/{id}")
    fun getFundraiserDetail(
        @Header("Cache-Control") cacheKey: String? = null,
        @Path(value = "id") id: String,
        @Query(value = "t") modifiedAt: String
    ): Observable<FundraiserDetailResponse>

    /**
     * Reuses CreateFundraiserRequest as the PATCH body, with the target fundraiser given only by
     * the path id.
     */
    @PATCH("public/fundraisers/{id}")
    fun updateFundraiserDetail(@Path(value = "id") id: String, @Body body: CreateFundraiserRequest): Observable<FundraiserDetailResponse>

    /**
     * Takes only the path id, with no t parameter, so repeated calls for one id produce identical
     * URLs.
     */
    @GET("public/fundraisers/{id}/state")
    fun getFundraiserState(@Path(value = "id") id: String): Observable<FundraiserStateResponse>

    /**
     * page and limit are Strings here, sent exactly as given. status is left out when null.
     */
    @GET("public/fundraisers/{id}/donations")
    fun getDonations(
        @Path(value = "id") id: String,
        @Query(value = "t") cacheKey: String,
        @Query(value = "order_by") orderBy: String,
        @Query(value = "order_type") orderType: String,
        @Query(value = "page") page: String,
        @Query(value = "limit") limit: String,
        @Query(value = "status") status: String?
    ): Observable<DonationsResponse>

    /**
     * Mixes an Int paginate with String page and limit. The Kotlin names order_by and order_type
     * match their query keys.
     */
    @GET("public/fundraisers/{id}/managers")
    fun getFundraiserCampaignManagers(
        @Path(value = "id") id: String,
        @Query(value = "t") cacheKey: String,
        @Query(value = "paginate") paginate: Int,
        @Query(value = "order_by") order_by: String,
        @Query(value = "order_type") order_type: String,
        @Query(value = "page") page: String,
        @Query(value = "limit") limit: String
    ): Observable<FundraiserCampaignManagerResponse>

    /**
     * Takes the same parameter set as getFundraiserCampaignManagers and getFundraiserLogs, against
     * the comments sub-path.
     */
    @GET("public/fundraisers/{id}/comments")
    fun getFundraiserComments(
        @Path(value = "id") id: String,
        @Query(value = "t") cacheKey: String,
        @Query(value = "paginate") paginate: Int,
        @Query(value = "order_by") order_by: String,
        @Query(value = "order_type") order_type: String,
        @Query(value = "page") page: String,
        @Query(value = "limit") limit: String
    ): Observable<FundraiserCommentsResponse>

    /**
     * Has no paginate parameter, unlike the managers, comments and logs lists.
     */
    @GET("public/fundraisers/{id}/donors")
    fun getFundraiserDonors(
        @Path(value = "id") id: String,
        @Query(value = "t") cacheKey: String,
        @Query(value = "order_by") orderBy: String,
        @Query(value = "order_type") orderType: String,
        @Query(value = "page") page: String,
        @Query(value = "limit") limit: String
    ): Observable<FundraiserDonorsResponse>

    /**
     * Same path as getFundraiserDonors, filtered only by user_ids. When userId is null the request
     * carries no query string at all.
     */
    @GET("public/fundraisers/{id}/donors")
    fun getFundraiserDonorsByUserId(
            @Path(value = "id") id: String,
            @Query(value = "user_ids") userId: String?)
            : Observable<FundraiserDonorsResponse>

    /**
     * Same parameter set as the managers and comments lists, against the logs sub-path. New log
     * entries go through postFundraiserLog on a different path.
     */
    @GET("public/fundraisers/{id}/logs")
    fun getFundraiserLogs(
        @Path(value = "id") id: String,
        @Query(value = "t") cacheKey: String,
        @Query(value = "paginate") paginate: Int,
        @Query(value = "order_by") order_by: String,
        @Query(value = "order_type") order_type: String,
        @Query(value = "page") page: String,
        @Query(value = "limit") limit: String
    ): Observable<FundraiserLogsResponse>

    /**
     * userId and enabled are left out when null. A non-null enabled is written as true or false.
     */
    @GET("public/fundraisers/{id}/participants")
    fun getFundraiserParticipants(
        @Path(value = "id") id: String,
        @Query(value = "t") cacheKey: String,
        @Query(value = "user_id") userId: String?,
        @Query(value = "order_by") orderBy: String,
        @Query(value = "order_type") orderType: String,
        @Query(value = "page") page: String,
        @Query(value = "limit") limit: String,
        @Query(value = "enabled") enabled: Boolean?
    ): Observable<FundraiserParticipantsResponse>

    /**
     * Same path as getFundraiserParticipants, but filtered by user_code, which is required here.
     */
    @GET("public/fundraisers/{id}/participants")
    fun getParticipantByRefCode(
        @Path(value = "id") id: String,
        @Query(value = "t") cacheKey: String,
        @Query(value = "user_code") userCode: String
    ): Observable<FundraiserParticipantsResponse>


    /**
     * The Cache-Control header has no default here, so callers must pass it or null, and null
     * omits it.
     */
    @GET("public/fundraisers/statistic")
    fun getFundraiserStatistic(
        @Header("Cache-Control") cacheKey: String?,
        @Query(value = "ids") ids: String
    ): Observable<FundraiserStatisticResponse>

    /**
     * A PUT with no body; the path id alone identifies the fundraiser.
     */
    @PUT("public/fundraisers/{id}/participate")
    fun postJoinFundraiser(@Path(value = "id") id: String): Observable<JoinFundraiserResponse>

    /**
     * Wrapping the result in Response means a non-2xx status arrives as a normal item instead of
     * an error, so callers must check it. The Unit type means the body is not parsed.
     */
    @POST("public/fundraisers/{id}/shares")
    fun postShareFundraiserId(@Path(value = "id") id: String): Observable<Response<Unit>>


    /**
     * The response type is spelled UpdateStatusRespone, matching its import.
     */
    @PATCH("public/fundraisers/{id}/status")
    fun updateFundraiserStatus(@Path(value = "id") id: String, @Body body: UpdateStatusRequest): Observable<UpdateStatusRespone>

    /**
     * submit is sent as an Int query parameter alongside the JSON-less-agnostic request body and
     * is always present.
     */
    @POST("public/fundraisers")
    fun createFundraiser(@Body body: CreateFundraiserRequest, @Query(value = "submit") submit: Int): Observable<CreateFundraiserResponse>

    /**
     * Posted to the collection path, so the fundraiser the comment belongs to is given only inside
     * CommentRequest.
     */
    @POST("public/fundraisers/comments")
    fun postFundraiserComment(@Body body: CommentRequest): Observable<FundraiserCommentResponse>

    /**
     * Lives under public/logs, not under public/fundraisers, unlike getFundraiserLogs.
     */
    @POST("public/logs")
    fun postFundraiserLog(@Body body: LogRequest): Observable<FundraiserLogResponse>

    /**
     * Returns ReportDataResponse, the same type checkReport reads from
     * public/me/reported-fundraisers.
     */
    @POST("public/fundraisers/report")
    fun postFundraiserReport(@Body body: ReportDataRequest): Observable<ReportDataResponse>

    /**
     * filterInfoFirstName is sent under search_equal, and orders is left out when null.
     */
    @GET("public/users")
    fun getUsers(@Query(value = "page") page: Int, @Query(value = "limit") limit: Int,
                 @Query(value = "keyword") keyword: String,
                 @Query(value = "search_equal") filterInfoFirstName: String,
                 @Query(value = "orders") orders: String?): Observable<UsersResponse>


    /**
     * The body names the manager to add, and the path id names the fundraiser.
     */
    @POST("public/fundraisers/{id}/managers")
    fun postAddCampaignManager(@Path(value = "id") id: String, @Body body: AddCampaignManagerRequest): Observable<AddCampaignManagerResponse>

    /**
     * The leading slash makes Retrofit resolve this from the host root. With a base URL path of
     * /v/, the request still goes to /api/public/..., not /v/api/public/....
     */
    @PATCH("/api/public/fundraisers/{id}/manager/{mid}/remove")
    fun patchRemoveCampaignManager(@Path(value = "id") id: String, @Path(value = "mid") mid: String): Observable<RemoveCampaignManagerResponse>

    /**
     * Retrofit URL-encodes the activation code as a single path segment.
     */
    @GET("public/users/activate/{code}")
    fun activateUser(@Path(value = "code") code: String): Observable<ActivationCodeResponse>

    /**
     * The Kotlin parameter id fills the {code} path segment.
     */
    @GET("public/users/reference/{code}")
    fun checkUserCode(@Path(value = "code") id: String): Observable<SimpleResponse>

    /**
     * orderBy, orderType and name are each left out when null, so a call with all three null sends
     * only page and limit.
     */
    @GET("public/deals")
    fun getDeals(
        @Query(value = "page") page: Int,
        @Query(value = "limit") limit: Int,
        @Query(value = "order_by") orderBy: String?,
        @Query(value = "order_type") orderType: String?,
        @Query(value = "name") name: String?
    ): Observable<DealResponse>

    /**
     * cacheKey is sent as t, so changing it changes the request URL for the same deal id.
     */
    @GET("public/deals/{id}")
    fun getDealById(@Path(value = "id") id: String, @Query(value = "t") cacheKey: String): Observable<DealDataResponse>

    /**
     * Sends the same ClaimDataRequest body type as postClaimDeal, but as a PATCH on a coupon id
     * rather than a POST on a deal id.
     */
    @PATCH("public/coupons/{id}")
    fun patchLocationRedeem(@Path(value = "id") id: String, @Body body: ClaimDataRequest): Observable<ClaimableResponse>

    /**
     * Both claiming and location redeem return ClaimableResponse.
     */
    @POST("public/deals/{id}/claim")
    fun postClaimDeal(@Path(value = "id") id: String, @Body body: ClaimDataRequest): Observable<ClaimableResponse>

    /**
     * Has no body; the coupon path id is the only input.
     */
    @PATCH("public/coupons/{id}/redeem")
    fun patchRedeem(@Path(value = "id") id: String): Observable<ClaimableResponse>

    /**
     * The Kotlin parameter id fills the {code} segment, and the path shape matches the coupon id
     * paths used for PATCH.
     */
    @GET("public/coupons/{code}")
    fun getCouponDetail(@Path(value = "code") id: String): Observable<ClaimableResponse>

    /**
     * paginate is the only query value.
     */
    @GET("public/settings")
    fun getSettings(@Query(value = "paginate") paginate: Int): Observable<SettingResponse>

    /**
     * objectType becomes a path segment, and ids is sent as one query string.
     */
    @GET("public/favorites/check/{type}")
    fun checkFavorites(@Path(value = "type") objectType: String, @Query(value = "ids") ids: String): Observable<FavoritesResponse>

    /**
     * Shares its path and FavoritesRequest body type with unmarkFavorites, which uses DELETE.
     */
    @POST("public/favorites")
    fun markFavorites(@Body body: FavoritesRequest): Observable<FavoritesMarkResponse>

    /** DELETE with a request body */
    @HTTP(method = "DELETE", path = "public/favorites", hasBody = true)
    fun unmarkFavorites(@Body body: FavoritesRequest): Observable<FavoritesUnmarkResponse>

    /** PATCH /api/public/coupons */
    @PATCH("public/coupons")
    fun updateFavoriteCoupons(@Body body: UpdateFavoriteCouponsRequest): Observable<Any>

    /** GET /api/version */
    @GET("version")
    fun getApiVersion(): Observable<ApiVersionResponse>

    /**
     * When a Kotlin caller omits cacheKey, the default is evaluated on every call. For example,
     * calls at millisecond 1000 and 1001 send t=1000 and t=1001, so no two such URLs match.
     */
    @GET("public/categories")
    fun getBusinessCategories(
        @Query("paginate") paginate: Int,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("type") type: String,
        @Query("is_sub") isSub: Int,
        @Query("is_live") isLive: Int,
        @Query("order_by") orderBy: String,
        @Query("t") cacheKey: String = System.currentTimeMillis().toString()
    ): Observable<CategoryResponse>

    /**
     * isLive defaults to 1 for Kotlin callers. Passing null explicitly drops is_live from the URL,
     * and fundraiserType is dropped when null.
     */
    @GET("public/categories")
    fun getCategories(
        @Query("paginate") paginate: Int,
        @Query("type") type: String,
        @Query("fundraiser_type") fundraiserType: String?,

        @Query("is_live") isLive: Int? = 1
    ): Observable<CategoryResponse>

    /**
     * The leading slash resolves from the host root, as with patchRemoveCampaignManager. userLat
     * and userLng are dropped when null, and the rest are always sent.
     */
    @GET("/api/public/businesses")
    fun getBusinesses(
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("categories") categories: String?,
        @Query("keyword") keyword: String,
        @Query("is_live") isLive: Int,
        @Query("order_by") sort: String,
        @Query("order_type") orderType: String,
        @Query("name") name: String,
        @Query("user_lat") userLat: Double?,
        @Query("user_lng") userLng: Double?,
    ): Observable<BusinessesResponse>

    /**
     * Same path as getBusinesses, but it never sends coordinate parameters.
     */
    @GET("/api/public/businesses")
    fun getBusinessesNotLocation(
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("categories") categories: String?,
        @Query("keyword") keyword: String,
        @Query("is_live") isLive: Int,
        @Query("order_by") sort: String,
        @Query("order_type") orderType: String,
        @Query("name") name: String,
    ): Observable<BusinessesResponse>

    /**
     * Posts a DonationCardRequest to the donations collection.
     */
    @POST("public/donations")
    fun donationCard(@Body body: DonationCardRequest): Observable<DonateCardResponse>
    /**
     * Posts a DonatePaymentRequest to the collection whose contents getMyPaymentMethods reads
     * under public/me.
     */
    @POST("public/payment-methods")
    fun donatePaymentMethods(@Body body: DonatePaymentRequest): Observable<DonatePaymentResponse>

    /**
     * Takes no parameters and returns the key data in KeysStripeResponse.
     */
    @GET("public/stripe/keys")
    fun getStripeKeys(): Observable<KeysStripeResponse>

    /**
     * The ConnectStripeRequest body is the only input.
     */
    @POST("public/stripe/connect")
    fun connect(@Body body: ConnectStripeRequest): Observable<StripeAccountConnectResponse>

    /**
     * The same public/users path is read by getUsers with GET.
     */
    @POST("public/users")
    fun createAccount(@Body body: CreateAccountRequest): Observable<CreateAccountResponse>

    /**
     * Shares C4PNotificationResponse with readNotification, and the id goes into the path.
     */
    @GET("public/notifications/{id}")
    fun getNotificationDetail(@Path(value = "id") id: String): Observable<C4PNotificationResponse>


    /**
     * A PATCH with no body; the notification is identified only by the path id.
     */
    @PATCH("public/notifications/{id}/read")
    fun readNotification(@Path(value = "id") id: String): Observable<C4PNotificationResponse>


}
