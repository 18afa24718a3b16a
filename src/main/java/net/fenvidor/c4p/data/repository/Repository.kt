/*
 * Declares the app's data contract: each method names one operation on accounts, profile fields,
 * notifications, categories, deals and businesses, or fundraisers, and returns an RxJava
 * Observable of a typed model from the remote model packages. Callers build request objects or
 * pass plain values, subscribe, and receive the result or an error through the Observable. Several
 * operations share request or response types, so one handler can serve more than one step of a
 * flow. List queries are paged by page and limit or by offset and limit, and sort orders travel as
 * a LinkedHashMap, whose iteration keeps insertion order.
 */
package net.fenvidor.c4p.data.repository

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

/**
 * Central data abstraction. Every call returns an RxJava [Observable].
 */
interface Repository {
    /**
     * All four parameters are non-null Strings, so a caller without a device token must still pass
     * a String. The result type is the same LoginResponse that socialLogin emits.
     */
    fun login(
        username: String,
        password: String,
        device_id: String,
        device_token: String
    ): Observable<LoginResponse>

    /**
     * Takes the same device id and token and emits the same LoginResponse as login, but swaps the
     * username and password for a provider name and that provider's token, so both sign-in paths
     * can share one result handler.
     */
    fun socialLogin(
        provider: String,
        token: String,
        device_id: String,
        device_token: String
    ): Observable<LoginResponse>

    /**
     * Email and phoneNumber are both nullable, so an account can be created with either contact.
     * refCode is nullable for sign-ups without a referral code, while the names and password are
     * required.
     */
    fun createAccount(
        firstName: String,
        lastName: String,
        email: String?,
        phoneNumber: String?,
        password: String,
        refCode: String?
    ): Observable<CreateAccountResponse>

    /**
     * The phone resend takes a ResendPhoneRequest and its email counterpart takes a
     * ResendEmailRequest, and each has its own response type.
     */
    fun createAccountResendOTP(request: ResendPhoneRequest): Observable<CreateAccountResendOTPResponse>

    fun createAccountResendEmail(request: ResendEmailRequest): Observable<CreateAccountResendEmailResponse>

    /**
     * Emits a CreateAccountOTPResponse, the same type verifyOTPNewPhone returns.
     */
    fun createAccountVerifyOTP(otp: CreateAccountOTPRequest): Observable<CreateAccountOTPResponse>

    /**
     * Takes the same raw code String as activateUser, but this method emits a SimpleResponse and
     * activateUser emits an ActivationCodeResponse.
     */
    fun checkUserCode(code: String): Observable<SimpleResponse>

    fun activateUser(code: String): Observable<ActivationCodeResponse>

    /**
     * Starts password recovery by email. forgotPasswordWithPhone starts it by phone, and
     * forgotPasswordVerifyOTP checks the code. Each step has its own request and response type.
     */
    fun forgotPasswordWithEmail(email: ForgotPasswordEmailRequest): Observable<ForgotPasswordEmailResponse>

    fun forgotPasswordWithPhone(phone: ForgotPasswordPhoneRequest): Observable<ForgotPasswordPhoneResponse>

    fun forgotPasswordVerifyOTP(otp: ForgotPasswordOTPRequest): Observable<ForgotPasswordOTPResponse>

    /**
     * Takes the current and the new password as plain Strings rather than as a request object.
     */
    fun changePassword(pass: String, newpass: String): Observable<ChangePasswordResponse>

    fun updateEmail(emailRequest: EmailRequest): Observable<BooleanResponse>

    /**
     * Registers a device token. The logout variant takes a DeviceIDLogoutRequest, and both emit a
     * DeviceIDResponse.
     */
    fun fcmDeviceToken(deviceIDRequest: DeviceIDRequest): Observable<DeviceIDResponse>

    fun fcmDeviceTokenLogout(deviceIDLogoutRequest: DeviceIDLogoutRequest): Observable<DeviceIDResponse>

    /**
     * Emits a BooleanResponse, unlike the profile-field updates, which emit a ProfileResponse.
     */
    fun updatePhone(phoneRequest: PhoneRequest): Observable<BooleanResponse>

    /**
     * Takes the same UpdatePhoneOTPRequest as verifyOTPNewPhone but emits a VerifyOTPResponse, so
     * the two verification steps need separate result handling.
     */
    fun verifyOTPOldPhone(otp: UpdatePhoneOTPRequest): Observable<VerifyOTPResponse>

    fun verifyOTPNewPhone(otp: UpdatePhoneOTPRequest): Observable<CreateAccountOTPResponse>

    /**
     * Takes no arguments, so the caller does not name the account it acts on.
     */
    fun deleteAccount(): Observable<DeleteAccountResponse>

    /**
     * Emits a Boolean rather than profile data, so subscribers learn only an outcome flag from
     * this stream.
     */
    fun getProfile(): Observable<Boolean>

    /**
     * Like every field update from here through uploadAvatar, this takes one typed request and
     * emits a ProfileResponse, so one handler can process any of them.
     */
    fun updateName(nameRequest: NameRequest): Observable<ProfileResponse>

    fun updateCountry(countryRequest: CountryRequest): Observable<ProfileResponse>

    fun updateGender(genderRequest: GenderRequest): Observable<ProfileResponse>

    fun updateBirthDay(birthdayRequest: BirthdayRequest): Observable<ProfileResponse>

    fun updateBillingAddress(billingAddressRequest: BillingAddressRequest): Observable<ProfileResponse>

    /**
     * submitZipCode and updateZipcode take different request types, ZipCodeRequest and
     * ZipcodeUpdateRequest, but emit the same ProfileResponse.
     */
    fun submitZipCode(request: ZipCodeRequest): Observable<ProfileResponse>

    fun updateZipcode(zipcodeUpdateRequest: ZipcodeUpdateRequest): Observable<ProfileResponse>

    fun updateCity(cityRequest: CityRequest): Observable<ProfileResponse>

    fun updateState(stateRequest: StateRequest): Observable<ProfileResponse>

    fun uploadAvatar(photoRequest: PhotoRequest): Observable<ProfileResponse>

    /**
     * Takes a category String and a list of content Uris and emits a FileUrlsResponse, the same
     * type getFileUrls returns for a list of ids.
     */
    fun uploadImages(category: String, images: List<Uri>): Observable<FileUrlsResponse>

    fun getFileUrls(ids: List<String>): Observable<FileUrlsResponse>

    fun getNotificationsNumber(): Observable<NotificationsNumberResponse>

    /**
     * Paged by offset and limit rather than by page number.
     */
    fun getNotifications(offset: Int, limit: Int): Observable<C4PNotificationsResponse>

    fun getNotificationDetail(id: String): Observable<C4PNotificationResponse>

    /**
     * Emits the same C4PNotificationResponse type as getNotificationDetail.
     */
    fun markReadNotification(id: String): Observable<C4PNotificationResponse>

    /**
     * Here paginate and live are Booleans and fundraiserType is nullable. getBusinessCategories
     * instead passes its flags as Ints and adds page, limit and a FundraisersFilter.
     */
    fun getCategories(
        paginate: Boolean,
        type: String,
        fundraiserType: String?,
        live: Boolean
    ): Observable<CategoryResponse>

    fun getBusinessCategories(
        paginate: Int,
        page: Int,
        limit: Int,
        type: String,
        isSub: Int,
        enabled: Int,
        filter: FundraisersFilter
    ): Observable<CategoryResponse>


    /**
     * The app version comes back as a String, while getApiVersion emits only a Boolean.
     */
    fun getVersion(): Observable<String>

    fun getApiVersion(): Observable<Boolean>

    //region Deals & Redeems
    fun getDeals(
        page: Int,
        limit: Int,
        filter: FundraisersFilter,
        name: String
    ): Observable<DealResponse>

    /**
     * Takes a cacheKey String alongside the id. The participant, campaign-manager, donation,
     * donor, log and comment queries take one too.
     */
    fun getDealById(id: String, cacheKey: String): Observable<DealDataResponse>

    /**
     * Shares every parameter with getBusinessesNotLocation and adds the nullable userLat and
     * userLng, so a caller can pass null for either coordinate.
     */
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
     * Emits the same ClaimableResponse as claimDeal, postLocationRedeem and postRedeem.
     */
    fun getCouponById(id: String): Observable<ClaimableResponse>

    /**
     * Takes a ClaimDataRequest, the same request type postLocationRedeem uses.
     */
    fun claimDeal(id: String, request: ClaimDataRequest): Observable<ClaimableResponse>

    /**
     * Emits a plain String-to-String map rather than a model type.
     */
    fun getListCountry(): Observable<Map<String, String>>

    fun checkIdentifierNumber(number: String): Observable<Boolean>

    /**
     * Takes a ConnectStripeRequest and emits a StripeAccountConnectResponse.
     */
    fun connect(request: ConnectStripeRequest): Observable<StripeAccountConnectResponse>

    fun getPayments(): Observable<PaymentsResponse>

    /**
     * Takes its ids as one String, whereas getFileUrls takes a List<String>.
     */
    fun checkClaimable(ids: String): Observable<ClaimDataResponse>

    /**
     * Emits a ReportDataResponse, the same type postFundraiserReport returns.
     */
    fun checkReport(ids: String): Observable<ReportDataResponse>


    //endregion
    //region Fundraiser
    fun checkRefCode(fundraiserId: String, refCode: String): Observable<FundraiserParticipantsResponse>

    /**
     * The forceRefresh flag lets a caller ask for settings anew rather than accept an earlier
     * result.
     */
    fun getSettings(forceRefresh: Boolean): Observable<List<Setting>>

    /**
     * status, zipCode and combinedFilter are nullable and may each be left out. Entries in orders
     * are kept in insertion order.
     */
    fun getFundraisers(
        page: Int,
        limit: Int,
        status: List<String>?,
        name: String,
        zipCode: String?,
        combinedFilter: String?,
        orders: LinkedHashMap<String, String>
    ): Observable<FundraisersResponse>


    /**
     * Paged by offset and limit, with a favorite flag and a name, and emits the same
     * FundraisersResponse as getFundraisers.
     */
    fun getFavoritesFundraiser(
        offset: Int,
        limit: Int,
        favorite: Boolean,
        name: String,
        orders: LinkedHashMap<String, String>
    ): Observable<FundraisersResponse>

    /**
     * Combines the nullable coordinates of getBusinesses with offset paging and a favorite flag,
     * and emits a BusinessesResponse.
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

    /**
     * fundraiserIds is nullable. role and includeStatistic shape the query, and orders keeps
     * insertion order like the other order maps.
     */
    fun getMyFundraiser(
        page: Int,
        limit: Int,
        name: String,
        role: String,
        fundraiserIds: List<String>?,
        includeStatistic: Boolean,
        orders: LinkedHashMap<String, String>
    ): Observable<FundraisersResponse>

    /**
     * Emits only a Boolean, like getProfile, rather than point data.
     */
    fun getMyPoints():Observable<Boolean>

    /**
     * Both useCache and a modifiedAt String are passed with the id.
     */
    fun getFundraiserDetail(
        id: String,
        useCache: Boolean,
        modifiedAt: String
    ): Observable<FundraiserDetailResponse>

    /**
     * The submit flag travels with the CreateFundraiserRequest.
     */
    fun createFundraiser(
        request: CreateFundraiserRequest,
        submit: Boolean
    ): Observable<CreateFundraiserResponse>

    /**
     * Reuses CreateFundraiserRequest for edits and emits a FundraiserDetailResponse, the same type
     * as getFundraiserDetail.
     */
    fun updateFundraiserDetail(
        id: String,
        request: CreateFundraiserRequest
    ): Observable<FundraiserDetailResponse>

    fun getFundraiserState(id: String): Observable<FundraiserStateResponse>

    fun postJoinFundraiser(id: String): Observable<JoinFundraiserResponse>

    /**
     * userId is nullable, so a caller can pass null for it.
     */
    fun getFundraiserDonorsByUserId(id: String, userId: String?): Observable<FundraiserDonorsResponse>

    /**
     * Emits an UpdateStatusRespone, whose type name is spelled that way.
     */
    fun updateFundraiserStatus(
        id: String,
        request: UpdateStatusRequest
    ): Observable<UpdateStatusRespone>

    /**
     * Emits a bare Int rather than a response model.
     */
    fun postShareFundraiserId(id: String): Observable<Int>

    /**
     * enabled is a nullable Boolean, so a caller can pass true, false or null. The sort field and
     * direction are passed as two Strings.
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
     * Takes only a ParticipantStatusRequest and no fundraiser id.
     */
    fun patchStatusParticipant(participantStatus: ParticipantStatusRequest): Observable<ParticipantStatusResponse>

    fun getFundraiserCampaignManager(
        id: String,
        cacheKey: String,
        page: Int
    ): Observable<FundraiserCampaignManagerResponse>

    /**
     * Adding a manager takes the fundraiser id and a request object, while
     * patchRemoveCampaignManager takes the fundraiser id and a user id String.
     */
    fun postAddCampaignManager(id: String, request: AddCampaignManagerRequest): Observable<AddCampaignManagerResponse>

    fun patchRemoveCampaignManager(id: String, userId: String): Observable<RemoveCampaignManagerResponse>

    /**
     * status is nullable, and the sort field and direction are Strings, as in
     * getFundraiserParticipant.
     */
    fun getFundraiserDonation(
        id: String,
        cacheKey: String,
        page: Int,
        orderBy: String,
        orderType: String,
        status: String?
    ): Observable<DonationsResponse>

    /**
     * Paged by page and limit with a keyword and an insertion-ordered orders map.
     */
    fun getUsers(
        page: Int,
        limit: Int,
        keyword: String,
        orders: LinkedHashMap<String, String>
    ): Observable<UsersResponse>

    fun getFundraiserDonor(
        id: String,
        cacheKey: String,
        page: Int,
        orderBy: String,
        orderType: String
    ): Observable<FundraiserDonorsResponse>

    /**
     * Donor and participant exports both take an ExportFundraiserStatRequest and emit the
     * ExportReceiptResponse that getTaxReceipt also returns.
     */
    fun exportFundraiserDonors(request: ExportFundraiserStatRequest): Observable<ExportReceiptResponse>

    fun exportFundraiserParticipants(request: ExportFundraiserStatRequest): Observable<ExportReceiptResponse>

    /**
     * paginate is an Int here, as in getPointsHistory, not a Boolean.
     */
    fun getMyDonation(
        paginate: Int,
        page: Int
    ): Observable<DonateResponse>

    fun getFundraiserLogs(
        id: String,
        cacheKey: String,
        page: Int
    ): Observable<FundraiserLogsResponse>

    fun getFundraiserComment(
        id: String,
        cacheKey: String,
        page: Int
    ): Observable<FundraiserCommentsResponse>

    /**
     * Emits a plain list of type names.
     */
    fun getFundraisersTypes(): Observable<List<String>>

    fun postFundraiserReport(reportDataRequest: ReportDataRequest): Observable<ReportDataResponse>

    fun postFundraiserLog(logRequest: LogRequest): Observable<FundraiserLogResponse>

    fun postFundraiserComment(commentRequest: CommentRequest): Observable<FundraiserCommentResponse>

    /**
     * Takes the same id and ClaimDataRequest pair as claimDeal, while postRedeem takes only the
     * id.
     */
    fun postLocationRedeem(id: String, request: ClaimDataRequest): Observable<ClaimableResponse>

    fun postRedeem(id: String): Observable<ClaimableResponse>

    /**
     * Card donations and payment-method donations each have their own request and response types.
     */
    fun donationCard(donateCardRequest: DonationCardRequest): Observable<DonateCardResponse>

    fun donatePaymentMethod(donatePaymentRequest: DonatePaymentRequest): Observable<DonatePaymentResponse>

    fun getStripeKeys(): Observable<KeysStripeResponse>

    fun getTaxReceipt(request: TaxReceiptRequest): Observable<ExportReceiptResponse>

    /**
     * Query values are passed as a raw String map rather than as typed parameters.
     */
    fun getMyCoupons(params: Map<String, String>): Observable<CouponsResponse>

    /**
     * Emits Any, so subscribers receive an untyped value.
     */
    fun updateFavoriteCoupons(request: UpdateFavoriteCouponsRequest): Observable<Any>

    /**
     * Checking, marking and unmarking favorites all take a FavoritesRequest and differ only in
     * their response types.
     */
    fun checkFavorites(request: FavoritesRequest): Observable<FavoritesResponse>

    fun markFavorites(request: FavoritesRequest): Observable<FavoritesMarkResponse>

    fun unmarkFavorites(request: FavoritesRequest): Observable<FavoritesUnmarkResponse>

    /**
     * includeHistory is an Int flag and earnType is nullable, alongside the usual paginate, page
     * and limit Ints.
     */
    fun getPointsHistory(
        paginate: Int,
        page: Int,
        limit: Int,
        includeHistory: Int,
        earnType: String?
    ): Observable<PointResponse>

    //endregion
}
