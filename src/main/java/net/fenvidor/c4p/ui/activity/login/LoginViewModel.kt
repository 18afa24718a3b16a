/*
 * Drives the login screen: each login entry point sets loading, calls the repository and sends the
 * result to shared success and error handlers. A response with an access token has both tokens
 * saved, then points and profile are fetched. The profile result becomes isLoginSuccess and the
 * points result becomes isGetPointsSuccess. Failures appear through the inherited error or
 * errorResId values, and every subscription is added to disposeBag.
 */
package net.fenvidor.c4p.ui.activity.login

import android.text.TextUtils
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.common.SocialProvider
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.remote.model.response.LoginResponse
import net.fenvidor.c4p.data.repository.Repository

class LoginViewModel : BaseViewModel() {
    private val repository: Repository = getKoin().get()

    val isLoginSuccess = MutableLiveData<Boolean>()
    val isGetPointsSuccess = MutableLiveData<Boolean>()

    /**
     * Only the password login sets this. Social logins leave it as it was, and it is written to
     * UserPrefs once the profile call succeeds.
     */
    private var lastLoginEmail: String? = null

    fun login(username: String, password: String, device_id: String, device_token: String) {
        lastLoginEmail = username
        loading.value = true
        val observable = repository.login(username, password, device_id, device_token)
        disposeBag.add(observable.subscribe(
                { response -> onLoginSuccess(response) },
                { e -> onLoginError(e) }
        ))
    }

    fun loginWithFacebook(token: String, device_id: String, device_token: String) {
        loading.value = true
        val observable = repository.socialLogin(SocialProvider.FACEBOOK.providerName, token, device_id, device_token)
        disposeBag.add(observable.subscribe(
                { response -> onLoginSuccess(response) },
                { e -> onLoginError(e) }
        ))
    }

    fun loginWithGoogle(token: String, device_id: String, device_token: String) {
        loading.value = true
        val observable = repository.socialLogin(SocialProvider.GOOGLE.providerName, token, device_id, device_token)
        disposeBag.add(observable.subscribe(
                { response -> onLoginSuccess(response) },
                { e -> onLoginError(e) }
        ))
    }

    fun getProfile() {
        loading.value = true
        disposeBag.add(
                repository.getProfile().subscribe(
                        { success -> onGetProfileSuccess(success) },
                        { e -> onGetProfileError(e) }
                ))
    }

    fun getMyPoints() {
        disposeBag.add(
                repository.getMyPoints().subscribe(
                        { success -> onMyPointSuccess(success) },
                        { e -> onMyPointsError(e) }
                ))
    }

    /**
     * A response with no access token counts as a failed login even though the call itself
     * succeeded. Tokens are saved before the two fetches start, and those fetches run with no
     * order between their results.
     */
    private fun onLoginSuccess(res: LoginResponse) {
        loading.value = false
        if (TextUtils.isEmpty(res.accessToken)) {
            onHandleError(res)
        } else {
            UserPrefs.saveAccessToken(res.accessToken)
            UserPrefs.saveRefreshToken(res.refreshToken)
            getMyPoints()
            // This sets loading back to true, so loading stays on until the profile result
            // arrives.
            getProfile()
        }
    }

    /**
     * Picks one message in priority order: the first username field error, then the first password
     * field error, then the first general message, then the default error string resource. For
     * example, a response with both username and password errors shows only the username one.
     */
    private fun onHandleError(res: LoginResponse) {
        Log.d("onHandleError: ", Gson().toJson(res.error))
        loading.value = false
        if (res.error != null && res.error.field_errors != null) {
            if (res.error.field_errors.username != null) {
                error.value = Error(res.error.field_errors.username!!.messages[0])
            } else if (res.error.field_errors.password != null) {
                error.value = Error(res.error.field_errors.password!!.messages[0])
            }
        } else if (res.error != null && res.error.messages != null && res.error.messages.size > 0) {
            error.value = Error(res.error.messages[0])
        } else {
            errorResId.value = R.string.default_error
        }
    }

    private fun onLoginError(e: Throwable) {
        loading.value = false
        error.value = Error(e.localizedMessage)
    }


    /**
     * The stored email is saved whenever this runs, even when success is false.
     */
    private fun onGetProfileSuccess(success: Boolean) {
        loading.value = false
        isLoginSuccess.value = success
        if (lastLoginEmail != null)
            UserPrefs.saveLastLoggedEmail(lastLoginEmail!!)
    }

    private fun onGetProfileError(e: Throwable) {
        loading.value = false
        error.value = Error(e.localizedMessage)
    }

    /**
     * The points handlers never touch loading, so a slow points call does not keep loading set.
     */
    private fun onMyPointSuccess(success: Boolean) {
        isGetPointsSuccess.value = success
    }

    private fun onMyPointsError(e: Throwable) {
        error.value = Error(e.localizedMessage)
    }
}
