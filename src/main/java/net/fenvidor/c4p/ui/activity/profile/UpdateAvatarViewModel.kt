/*
 * Drives a three-step avatar change: upload the picked image, set the first returned file id as
 * the avatar, then refresh the profile. Each step's success handler starts the next step, and the
 * last success emits true on uploadSuccessSubject for the view to observe. The upload and avatar
 * steps raise the shared loading flag, and every handler lowers it. A failure at any step goes to
 * error, and a missing data payload goes to errorResId.
 */
package net.fenvidor.c4p.ui.activity.profile

import android.net.Uri

import io.reactivex.subjects.PublishSubject

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.common.UploadFolder
import net.fenvidor.c4p.data.remote.model.request.PhotoRequest
import net.fenvidor.c4p.data.remote.model.response.FileUrlsResponse
import net.fenvidor.c4p.data.remote.model.response.ProfileResponse
import net.fenvidor.c4p.data.repository.Repository

class UpdateAvatarViewModel : BaseViewModel() {

    private val repository: Repository = getKoin().get()

    private val uploadSuccessSubject = PublishSubject.create<Boolean>()
    /**
     * A PublishSubject does not replay, so an observer must subscribe before the chain finishes to
     * receive the result.
     */
    fun isUploadSuccess() = uploadSuccessSubject

    fun uploadImage(image: Uri) {
        loading.value = true

        val disposable =
                repository.uploadImages(UploadFolder.USER_PROFILE,
                        listOf(image))
                        .subscribe({
                            // The overload is chosen by type: the upload emits FileUrlsResponse,
                            // so this calls the first onSuccess, while updateAvatar's
                            // ProfileResponse selects the second one.
                            onSuccess(it)
                        }, {
                            onError(it)
                        })

        disposeBag.add(disposable)
    }

    fun updateAvatar(id: String) {
        loading.value = true

        val disposable =
                repository.uploadAvatar(PhotoRequest(id))
                        .subscribe({
                            onSuccess(it)
                        }, {
                            onError(it)
                        })

        disposeBag.add(disposable)
    }

    fun getProfile() {
        val disposable =
                repository.getProfile()
                        .subscribe({
                            onGetProfileSuccess(it)
                        }, {
                            onGetProfileError(it)
                        })

        disposeBag.add(disposable)
    }

    // the first uploaded file id becomes the new avatar
    private fun onSuccess(res: FileUrlsResponse) {
        loading.value = false

        res.data?.let {
            updateAvatar(it.keys.first())
        } ?: run {
            errorResId.value = R.string.default_error
        }
    }

    private fun onError(e: Throwable) {
        loading.value = false
        error.value = Error(e.localizedMessage)
    }

    private fun onSuccess(res: ProfileResponse) {
        loading.value = false

        res.data?.let {
            // The payload is not read; only its presence gates the profile refresh, and that
            // refresh does not raise loading again.
            getProfile()
        } ?: run {
            errorResId.value = R.string.default_error
        }
    }

    private fun onGetProfileSuccess(success: Boolean) {
        loading.value = false

        uploadSuccessSubject.onNext(true)
    }

    private fun onGetProfileError(e: Throwable) {
        loading.value = false
        error.value = Error(e.localizedMessage)
    }
}
