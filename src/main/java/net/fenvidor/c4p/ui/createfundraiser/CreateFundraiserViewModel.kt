/*
 * Creates and edits fundraisers: any new images are uploaded first, their returned keys are
 * written into the request, and then the request is sent as a create or an update. When a request
 * is tax-deductible, it goes through check on the employer identifier before the network call;
 * otherwise the employer id is cleared. Uploads are asynchronous, so the request, the submit flag,
 * the kept remote ids and the fundraiser id are stored in fields and read back by the upload
 * callbacks. Results reach the screen through the two PublishSubjects and through loading,
 * errorResId and error, and each subscription is added to disposeBag.
 */
package net.fenvidor.c4p.ui.createfundraiser

import android.net.Uri

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson

import io.reactivex.subjects.PublishSubject

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.common.UploadFolder
import net.fenvidor.c4p.data.remote.model.request.ConnectStripeRequest
import net.fenvidor.c4p.data.remote.model.request.CreateFundraiserRequest
import net.fenvidor.c4p.data.remote.model.request.StripeAccount
import net.fenvidor.c4p.data.remote.model.response.FileUrlsResponse
import net.fenvidor.c4p.data.remote.model.response.StripeAccountConnectResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.CreateFundraiserResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserDetailResponse
import net.fenvidor.c4p.data.repository.Repository

import org.koin.core.get

import retrofit2.HttpException

class CreateFundraiserViewModel : BaseViewModel() {

    private val repository: Repository = get()
    /**
     * Holds the request from the start of an upload until its success callback; the most recent
     * call to uploadAndCreate or uploadAndSave replaces it.
     */
    private var tempRequest: CreateFundraiserRequest? = null
    private val _stripeAccount = MutableLiveData<StripeAccount>()
    /**
     * Set by uploadAndCreate and read back by onUploadSuccess, which passes the submit flag on
     * once the upload is done.
     */
    var isSubmit = false
    /**
     * A PublishSubject delivers only to current subscribers, so the screen must subscribe before a
     * create finishes or it misses the true.
     */
    private val createFundraiserSuccess: PublishSubject<Boolean> = PublishSubject.create()
    private val updateFundraiserSuccess: PublishSubject<Boolean> = PublishSubject.create()

    /**
     * Image ids already on the server; when an edit is saved, they are placed ahead of the newly
     * uploaded keys.
     */
    private var remoteIds: List<String> = arrayListOf()
    /**
     * Set by uploadAndSave; onImageUploadSuccess reads it with !!, so it must be set before that
     * upload succeeds.
     */
    var fundraiserId: String? = null

    val stripeAccount: LiveData<StripeAccount>
        get() = _stripeAccount

    fun connectStripe(code: String) {
        observeOnce(
            repository.connect(ConnectStripeRequest(code)),
            { _stripeAccount.postValue(it.data) },
            { onError(it) })
    }

    fun getCreateFundraiserSuccess(): PublishSubject<Boolean> = createFundraiserSuccess

    fun getUpdateFundraiserSuccess(): PublishSubject<Boolean> = updateFundraiserSuccess

    fun uploadAndCreate(request: CreateFundraiserRequest, images: List<Uri>, submit: Boolean) {
        tempRequest = request
        isSubmit = submit
        // With no images to upload, the flow goes straight to the employer check and the create
        // request.
        if (images.isEmpty()) {
            createFundraiser(request, submit)
        } else {
            // The upload success handler switches loading off, and safeCreateFundraiser switches
            // it back on for the create request.
            loading.value = true
            repository.uploadImages(UploadFolder.FUNDRAISER, images)
                .subscribe({ onUploadSuccess(it) }, { onError(it) })
                .also { disposeBag.add(it) }
        }
    }

    fun uploadAndSave(
        id: String,
        request: CreateFundraiserRequest,
        images: List<Uri>,
        remoteIds: List<String>
    ) {
        tempRequest = request
        // The parameter has the same name as the field, so this. is needed to assign the field.
        this.remoteIds = remoteIds
        fundraiserId = id
        if (images.isEmpty()) {
            updateFundraiser(id, request)
        } else {
            loading.value = true
            repository.uploadImages(UploadFolder.FUNDRAISER, images)
                .subscribe({ onImageUploadSuccess(it) }, { onError(it) })
                .also { disposeBag.add(it) }
        }
    }

    private fun createFundraiser(request: CreateFundraiserRequest, isSubmit: Boolean) {
        if (request.taxDeductible == true) {
            check(request.employerId ?: "") {
                if (it) safeCreateFundraiser(request, isSubmit)
                else errorResId.value =
                    R.string.invalid_employer_identifier_number
            }
        } else {
            // Clearing employerId means a non-deductible fundraiser never sends an identifier,
            // even one that was entered earlier.
            request.employerId = null
            safeCreateFundraiser(request, isSubmit)
        }
    }

    private fun safeCreateFundraiser(request: CreateFundraiserRequest, isSubmit: Boolean) {
        // The dates are adjusted on the request object itself, so the caller's request is changed
        // before it is sent.
        request.updateStartDateAndExpiredDate()
        loading.value = true
        repository.createFundraiser(request, isSubmit)
            .subscribe({ onCreateFundraiserSuccess(it) }, { onError(it) })
            .also { disposeBag.add(it) }
    }

    private fun safeUpdateFundraiser(id: String, request: CreateFundraiserRequest) {
        request.updateStartDateAndExpiredDate()
        loading.value = true
        repository.updateFundraiserDetail(id, request)
            .subscribe({ onUpdateFundraiserSuccess(it) }, { onError(it) })
            .also { disposeBag.add(it) }
    }

    private fun updateFundraiser(id: String, request: CreateFundraiserRequest) {
        if (request.taxDeductible == true) {
            check(request.employerId ?: "") {
                if (it) safeUpdateFundraiser(id, request)
                else errorResId.value =
                    R.string.invalid_employer_identifier_number
            }
        } else {
            request.employerId = null
            safeUpdateFundraiser(id, request)
        }
    }

    private fun onCreateFundraiserSuccess(res: CreateFundraiserResponse) {
        loading.value = false
        // A response that comes back with null data is treated as a failure and shown as the
        // default error.
        if (res.data != null) createFundraiserSuccess.onNext(true)
        else {
            errorResId.value = R.string.default_error
        }
    }

    private fun onUpdateFundraiserSuccess(res: FundraiserDetailResponse) {
        loading.value = false
        if (res.data != null) updateFundraiserSuccess.onNext(true)
        else errorResId.value = R.string.default_error
    }

    private fun onUploadSuccess(res: FileUrlsResponse) {
        loading.value = false
        tempRequest?.also {
            // Only the keys of the returned map are used as image ids; if data is null, images
            // ends up null.
            it.images = res.data?.keys?.toList()
            createFundraiser(it, isSubmit)
        }
    }

    private fun onImageUploadSuccess(res: FileUrlsResponse) {
        loading.value = false
        tempRequest?.also {
            val images = arrayListOf<String>()
            images.addAll(remoteIds)
            // Example: remoteIds [a, b] plus upload keys [c] give images [a, b, c]; null data adds
            // no new ids.
            val uploadIds = res.data?.keys?.toList() ?: listOf()
            images.addAll(uploadIds)
            it.images = images
            updateFundraiser(fundraiserId!!, it)
        }
    }

    private fun onError(throwable: Throwable) {
        loading.value = false
        if (throwable is HttpException) {
            // Whichever call failed, the body is parsed as a CreateFundraiserResponse; if parsing
            // throws, the result is null and the default error is shown.
            val res = try {
                Gson().fromJson(
                    throwable.response()?.errorBody()?.string(),

                    CreateFundraiserResponse::class.java
                )
            } catch (e: Exception) {
                null
            }

            // A message on the name field takes precedence over the general error messages.
            val msg = res?.error?.fieldErrors?.name?.messages?.firstOrNull() ?: res?.error?.messages?.firstOrNull()
            if (msg != null) {
                // Known message keys map to their own string and return early; any other message
                // falls through to the default error.
                when (msg) {
                    "stripe.not_supported_country" -> return errorResId.setValue(R.string.stripe_country_error)
                    "fundraiser.start_date.greater_than_or_equal_today" -> return errorResId.setValue(
                        R.string.fundraiser_start_date_greater_than_or_equal_today
                    )
                    "fundraiser.existed" -> {
                        return errorResId.setValue(R.string.fundraiser_existed)
                    }
                }
            }

            errorResId.value = R.string.default_error
        } else {
            // Failures that are not HTTP errors are shown through error with their localized
            // message, not a resource id.
            error.value = Error(throwable.localizedMessage)
        }
    }

    // The number is accepted whether the check succeeds or fails
    fun check(number: String, callback: (Boolean) -> Unit) {
        // The subscription is added to disposeBag; if the bag is disposed before the reply
        // arrives, the callback never runs and no create or update is sent.
        repository.checkIdentifierNumber(number)
            .subscribe({
                callback.invoke(true)
            }, {
                callback.invoke(true)
            })
            .also { disposeBag.add(it) }
    }
}
