/*
 * Hosts social and email login for the activities that extend it, which are shown through a
 * LoginDialog whose listener callbacks this class implements. Facebook login is handled by a
 * LoginManager callback, and Google login by an activity result that onActivityResult routes to
 * handleSignInResult. Either provider's token, plus the device's ANDROID_ID and Firebase token
 * when both are present, goes to the shared LoginViewModel. The view model's loading, error and
 * success LiveData drive the spinner, alerts and dialog dismissal.
 */
package net.fenvidor.c4p.base.activity

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.Observer
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.dialog.LoginDialog
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.ui.activity.login.LoginViewModel
import net.fenvidor.c4p.ui.activity.login.LoginWithFBGoogleActivity
import net.fenvidor.c4p.ui.createfundraiser.CreateFundraiserActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class SupportLoginActivity : BaseActivity(), LoginDialog.Listener {
    /**
     * A single view model from Koin, shared by both providers, so one set of observers covers
     * every login path.
     */
    private val viewModel: LoginViewModel by viewModel()

    /**
     * Must be the same instance passed to registerCallback, because onActivityResult forwards
     * Facebook results into it.
     */
    private val callbackManager = CallbackManager.Factory.create()
    /**
     * Lazy, so the dialog is built on first use, which may be the dismiss call in onResume.
     */
    private val loginDialog by lazy { LoginDialog(this, this) }
    /**
     * Request code that onActivityResult matches to pick out the Google sign-in result.
     */
    private val GOOGLE_RC = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindViewModelLogin(viewModel)
    }

    private fun bindViewModelLogin(viewModel: LoginViewModel) {
        with(viewModel) {
            loading.observe(this@SupportLoginActivity, Observer { if (it) showLoading() else hideLoading() })
            error.observe(this@SupportLoginActivity, Observer { error ->
                showSimpleAlert(error.localizedMessage)
            })
            // Any emitted value closes the dialog; the payload is not checked.
            isLoginSuccess.observe(this@SupportLoginActivity, Observer {
                hideLoginDialog()
            })
        }
    }

    override fun goCreateAccount() {
        goCreateAccountScreen()
    }

    override fun loginWithEmail() {
        // Sets static flags on other activities before launching the email login screen; those
        // activities read them.
        CreateFundraiserActivity.isGoToLogin = true
        LoginWithFBGoogleActivity.isBackToSetting = true
        startActivity(Intent(this, LoginWithFBGoogleActivity::class.java))
    }

    override fun loginWithFacebook() {
        hideKeyboard()
        // Clears any earlier Facebook session so this attempt starts fresh.
        LoginManager.getInstance().logOut()
        showLoading()
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                hideLoading()

                val android_id = Settings.Secure.getString(
                    applicationContext.contentResolver,
                    Settings.Secure.ANDROID_ID
                )

                var refresh_token = FirebaseInstanceId.getInstance().token

                // Device details are sent only as a pair: if either is missing, for example a null
                // Firebase token, both go as empty strings.
                if (android_id.isNotEmpty() && !refresh_token.isNullOrEmpty()) {
                    viewModel.loginWithFacebook(result.accessToken.token, android_id, refresh_token)
                } else {
                    viewModel.loginWithFacebook(result.accessToken.token, "", "")
                }
            }

            override fun onCancel() {
                hideLoading()
            }

            override fun onError(error: FacebookException) {
                hideLoading()
                showSimpleAlert(error.localizedMessage)
            }
        })
        // The result returns through onActivityResult, which passes it to callbackManager and so
        // to the callback above.
        LoginManager.getInstance().logInWithReadPermissions(
            this, listOf(
                "public_profile",
                "email",
                "user_gender",
                "user_birthday"
            )
        )
    }

    override fun loginWithGoogle() {
        hideKeyboard()
        showLoading()
        // Requests an ID token for the server client id, which handleSignInResult forwards as the
        // login credential.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.server_client_id))
            .requestProfile()
            .requestEmail()
            .build()
        val mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        // Signing out first drops the cached account, so the user picks an account again.
        mGoogleSignInClient.signOut()
        val signInIntent = mGoogleSignInClient.signInIntent
        startActivityForResult(signInIntent, GOOGLE_RC)
    }

    override fun cancelLogin() {
        hideLoginDialog()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == GOOGLE_RC) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        } else if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            hideLoading()
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            hideLoading()
            // Throws ApiException when sign-in fails or is cancelled; the catch hides the spinner
            // and only logs it.
            val signInResult = completedTask.getResult(ApiException::class.java)

            signInResult?.let {
                // With no ID token, nothing is sent and no alert is shown.
                if (it.idToken != null) {
                    val android_id = Settings.Secure.getString(
                        applicationContext.contentResolver,
                        Settings.Secure.ANDROID_ID
                    )

                    var refresh_token = FirebaseInstanceId.getInstance().token

                    if (android_id.isNotEmpty() && !refresh_token.isNullOrEmpty()) {
                        viewModel.loginWithGoogle(it.idToken!!, android_id, refresh_token)

                    } else {
                        viewModel.loginWithGoogle(it.idToken!!, "", "")
                    }
                }
            }
        } catch (e: ApiException) {
            hideLoading()
            Log.w("LoginWithEmailActivity", "signInResult:failed code = " + e.localizedMessage)
        }
    }

    fun showLoginDialog() {
        // Guard keeps show from being called on a dialog that is already showing.
        if (!loginDialog.isShowing) {
            loginDialog.show()
        }
    }

    protected fun hideLoginDialog() {
        loginDialog.dismiss()
    }

    override fun onResume() {
        super.onResume()

        // Covers returning from another screen, such as the email login, after logging in there.
        if (GlobalStorage.isLoggedIn()) {
            hideLoginDialog()
        }
    }
}
