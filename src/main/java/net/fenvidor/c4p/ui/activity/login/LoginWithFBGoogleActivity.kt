/*
 * Lets a user sign in with Facebook or Google, or move on to email login or account creation, and
 * reacts to the outcome that LoginViewModel publishes. Both social flows first sign out of any
 * earlier provider session and then launch the provider's sign-in UI. The result comes back
 * through onActivityResult, which sends Google results to handleSignInResult and Facebook results
 * to the CallbackManager registered in loginWithFacebook. On success the provider token, the
 * device ANDROID_ID and a Firebase instance token go to the view model. Static flags, both in the
 * companion and on CreateFundraiserActivity, steer what onResume and a successful login do.
 */
package net.fenvidor.c4p.ui.activity.login

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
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
import kotlinx.android.synthetic.main.activity_login_with_fb_google.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.goHome
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.ui.activity.register.CreateAccount_InforActivity
import net.fenvidor.c4p.ui.createfundraiser.CreateFundraiserActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class LoginWithFBGoogleActivity : BaseActivity() {

    private val mViewModel: LoginViewModel by viewModel()

    /**
     * One manager per activity instance. loginWithFacebook registers its callback here, but that
     * callback only fires because onActivityResult forwards Facebook request codes to this
     * manager.
     */
    private val callbackManager = CallbackManager.Factory.create()

    companion object {
        // Separates the Google sign-in result from Facebook request codes in onActivityResult.
        private const val GOOGLE_RC = 1
        // Held in the companion, so it outlives this instance. When true, a successful login only
        // finishes this screen instead of going home. It is cleared on back and after it is used.
        var isBackToSetting: Boolean = false
        // Read and cleared in onResume. When true, the screen closes on its next resume.
        var needFinish = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_with_fb_google)
        initViews()
        bindViewModel(mViewModel)
    }

    override fun onResume() {
        super.onResume()
        // finish does not return from onResume, so the redirect and needFinish checks below still
        // run even when a profile is already stored.
        if (GlobalStorage.getProfile() != null) {
            finish()
        }
        // One-shot redirects: performClick opens the target screen, and resetting the flag stops
        // it from reopening on the next resume.
        if (CreateFundraiserActivity.isGoToLogin) {
            lnLoginWithEmail.performClick()
            CreateFundraiserActivity.isGoToLogin = false
        }
        if (CreateFundraiserActivity.isGoToCreateAccount) {
            lnCreateAccount.performClick()
            CreateFundraiserActivity.isGoToCreateAccount = false
        }
        if (needFinish) {
            needFinish = false
            finish()
        }
    }

    private fun initViews() {
        ivBack.setOnClickListener {
            isBackToSetting = false
            back()
        }

        lnLoginWithEmail.setOnClickListener { goLoginWithEmail() }
        lnCreateAccount.setOnClickListener { goCreateAccount() }

        btnLoginFacebook.setOnClickListener {
            loginWithFacebook()
        }
        btnLoginGoogle.setOnClickListener {
            loginWithGoogle()
        }
    }

    private fun loginWithFacebook() {
        // Clears any current Facebook session so that a previous login is not reused.
        LoginManager.getInstance().logOut()
        showLoading()

        // The callback does nothing until callbackManager receives the activity result.
        LoginManager.getInstance()
            .registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    hideLoading()
                    Log.d("accessToken", "Facebook access token received")

                    val android_id: String = Settings.Secure.getString(
                        applicationContext.contentResolver,
                        Settings.Secure.ANDROID_ID
                    )

                    val instanceId = FirebaseInstanceId.getInstance()
                    val fcmToken = instanceId.token

                    // The ANDROID_ID and the FCM token are sent only as a pair. If either is empty
                    // or missing, both go as empty strings.
                    if (android_id.isNotEmpty() && fcmToken!=null && fcmToken.isNotEmpty())
                        mViewModel.loginWithFacebook(
                            loginResult.accessToken.token,
                            android_id,
                            fcmToken
                        )
                    else
                        mViewModel.loginWithFacebook(
                            loginResult.accessToken.token,
                            "",
                            ""
                        )

                }

                override fun onCancel() {
                    hideLoading()
                }

                // The SDK's own message is shown as is, without mapping it to app strings.
                override fun onError(exception: FacebookException) {
                    hideLoading()
                    showSimpleAlert(exception.localizedMessage)
                }
            })

        // Asks only for the email read permission. The result comes back through onActivityResult.
        LoginManager.getInstance()
            .logInWithReadPermissions(this, listOf("email"))
    }

    private fun loginWithGoogle() {

        // Configure Google Sign In
        val googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.server_client_id))
            .requestProfile()
            .requestEmail()
            .build()

        val googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions)
        // Drops the last Google account so the account chooser is offered again.
        googleSignInClient.signOut()
        val intent = googleSignInClient.signInIntent
        startActivityForResult(intent, GOOGLE_RC)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs for every request code, including cancelled results. This matters because the
        // Google flow never shows loading itself.
        hideLoading()

        if (requestCode == GOOGLE_RC) {
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        } else if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun bindViewModel(model: LoginViewModel) {
        model.loading.observe(this) {
            if (it)
                showLoading()
            else
                hideLoading()
        }
        // The specific resource id is ignored, and the generic error is always shown.
        model.errorResId.observe(this) {
            hideLoading()
            showSimpleAlert(getString(R.string.default_error))
        }
        // Maps exact server message keys to localized text. For a message like
        // "user.ROLE_FUND_MANAGER.limited_access", splitting on dots gives 3 parts, and the middle
        // part becomes "FUND MANAGER" in place of {roleName}. Any other part count shows the raw
        // message.
        model.error.observe(this) {
            hideLoading()
            if (it.localizedMessage == "password.invalid") {
                showSimpleAlert(
                    getString(R.string.user_password_invalid)
                )
            } else if (it.localizedMessage == "user_name.not_found") {
                showSimpleAlert(
                    (getString(R.string.user_username_not_found))
                )
            } else if (it.localizedMessage == "user.disabled") {
                showSimpleAlert(
                    (getString(R.string.user_account_disable))
                )
            } else if (it.localizedMessage.contains(".limited_access")) {
                val arrMsg = it.localizedMessage.split(".")
                if (arrMsg.size == 3) {
                    val roleName = arrMsg[1].replace("ROLE_", "").replace("_", " ")
                    showSimpleAlert(
                        (getString(R.string.user_limited_access)).replace(
                            "{roleName}",
                            roleName
                        )
                    )
                } else {
                    showSimpleAlert(it.localizedMessage)
                }
            } else {
                showSimpleAlert(it.localizedMessage)
            }
        }
        // The emitted value is not checked, so every emission is treated as success.
        model.isLoginSuccess.observe(this) {
            if (isBackToSetting) {
                isBackToSetting = false
                finish()
            } else {
                goHome()
            }
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            account?.run {
                // Because run is inline, this return leaves handleSignInResult entirely, so a
                // missing ID token ends the flow silently with no alert.
                if (this.idToken == null)
                    return
                Log.w("LoginWithEmailActivity", "signInResult: ID token received")

                // Signed in successfully, log in to the backend with the ID token.
                account.idToken?.run {
                    val android_id: String = Settings.Secure.getString(
                        applicationContext.contentResolver,
                        Settings.Secure.ANDROID_ID
                    )

                    val instanceId = FirebaseInstanceId.getInstance()
                    val fcmToken = instanceId.token

                    if (android_id.isNotEmpty() && fcmToken!=null && fcmToken.isNotEmpty())
                        // Inside idToken?.run, this is the ID token string, so that token is what
                        // reaches the view model. The same all-or-nothing rule for device id and
                        // FCM token applies as in the Facebook flow.
                        mViewModel.loginWithGoogle(this, android_id, fcmToken)
                    else
                        mViewModel.loginWithGoogle(this, "", "")
                }
            }
        } catch (e: ApiException) {
            // Failures, including a cancelled chooser, are only logged, and the user sees no
            // alert.
            Log.w("LoginWithEmailActivity", "signInResult:failed code = ${e.localizedMessage}")
        }
    }

    fun goLoginWithEmail() {
        startActivity(
            Intent(this, LoginWithEmailActivity::class.java)
        )
    }

    fun goCreateAccount() {
        startActivity(
            Intent(this, CreateAccount_InforActivity::class.java)
        )
    }

    override fun onBackPressed() {
        // Going through the back icon's listener clears isBackToSetting before leaving.
        ivBack.performClick()
    }

    /**
     * Runs the create-account click listener directly, opening account creation.
     */
    override fun onRefCodeReceived() {
        lnCreateAccount.callOnClick()
    }
}
