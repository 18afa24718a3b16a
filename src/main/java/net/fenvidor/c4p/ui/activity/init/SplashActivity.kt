/*
 * Decides where the app goes after launch. onStart either asks Branch for deep-link params, which
 * may save a "ref" code and turn on create-account mode, or calls checkInfo directly. For a
 * logged-in user online, checkInfo chains the API version check, the profile load, the points load
 * and then checkProfile, which opens email or phone verification or goes home. A logged-out user
 * goes to login. A notification id from the launch intent is either forwarded to an existing
 * HomeActivity or kept in pendingNotificationId until goHome.
 */
package net.fenvidor.c4p.ui.activity.init

import android.content.Intent
import android.os.Bundle
import io.branch.referral.Branch
import io.branch.referral.BranchError
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.RemoteNotification
import net.fenvidor.c4p.common.extension.goHome
import net.fenvidor.c4p.common.extension.goLogin
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.activity.register.CreateAccount_EmailSuccessActivity
import net.fenvidor.c4p.ui.activity.register.CreateAccount_NumberPhoneOTPActivity
import org.json.JSONObject
import org.koin.android.ext.android.inject

class SplashActivity : BaseActivity() {
    private val repository: Repository by inject()
    private var showCreateAccount = false
    private var pendingNotificationId: String? = null

    companion object {
        /**
         * Set true in onCreate and false in onDestroy, so other classes can tell whether a splash
         * instance exists.
         */
        var isCreated = false
        const val SHOW_CREATE_ACCOUNT_PARAM = "SHOW_CREATE_ACCOUNT_PARAM"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Runs before isCreated is set and may finish this activity right away by forwarding the
        // notification to HomeActivity.
        handleNotification()
        isCreated = true

        showCreateAccount = intent?.getBooleanExtra(SHOW_CREATE_ACCOUNT_PARAM, false) ?: false
    }

    override fun onDestroy() {
        super.onDestroy()
        isCreated = false
    }

    override fun onStart() {
        super.onStart()
        // Is Create Account activity is the target?
        if (!showCreateAccount) {
            // Read branch params
            readBranchParams()
        } else {
            // Create-account mode skips the Branch session and routes straight away.
            checkInfo()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stores the new intent so readBranchParams in the next onStart passes its data to Branch.
        this.intent = intent
    }

    private fun checkInfo() {
        try {
            if (Utils.isNetworkAvailable(this)) {
                if (isLoggedIn())
                    getSettingsAndContinue()
                else goLogin(showCreateAccount)
            } else {
                if (isLoggedIn()) {
                    // An offline logged-in user stays here; retry() resumes the flow through
                    // getSettingsAndContinue.
                    setWaitingForNetwork(true)
                } else {
                    goLogin(showCreateAccount)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getSettingsAndContinue() {
        disposeBag.add(
            repository.getApiVersion().subscribe({
                // A false result shows a generic error and navigates nowhere.
                if (it) {
                    if (isLoggedIn()) {
                        getProfile()
                    } else goLogin(showCreateAccount)
                } else showSimpleAlert(getString(R.string.default_error))
            }, {
                showSimpleAlert(it.localizedMessage)
            })
        )
    }

    private fun isLoggedIn(): Boolean {
        return UserPrefs.isUserLoggedIn()
    }

    private fun getProfile() {
        disposeBag.add(
            repository.getProfile().subscribe(::onGetProfileSuccess, ::onGetProfileError)
        )
    }

    fun getMyPoints() {
        disposeBag.add(
            repository.getMyPoints().subscribe(::onMyPointSuccess, ::onMyPointsError)
        )
    }

    /**
     * The flag is ignored; points are always requested next.
     */
    private fun onGetProfileSuccess(success: Boolean) {
        getMyPoints()
    }

    private fun onGetProfileError(throwable: Throwable) {
        showSimpleAlert(throwable.localizedMessage)
    }

    private fun onMyPointSuccess(success: Boolean) {
        checkProfile()
    }

    private fun onMyPointsError(throwable: Throwable) {
        // Continue with the profile check even when loading points fails
        checkProfile()
    }

    private fun checkProfile() {
        if (GlobalStorage.profile != null) {
            when {
                // Verification is required only when both email and phone are unverified, and a
                // non-empty email is checked first. For example, email_verified=false and
                // phone_number_verified=true falls to the else branch and goes home. If both are
                // unverified but both fields are empty, nothing opens.
                !GlobalStorage.profile!!.email_verified && !GlobalStorage.profile!!.phone_number_verified -> {
                    if (!GlobalStorage.profile!!.email_verified && GlobalStorage.profile!!.email != null && GlobalStorage.profile!!.email!!.isNotEmpty()) {
                        goVerifyEmail()
                    } else {
                        if (!GlobalStorage.profile!!.phone_number_verified && GlobalStorage.profile!!.phoneNumber != null && GlobalStorage.profile!!.phoneNumber!!.isNotEmpty()) {
                            goVerifyPhone()
                        }
                    }
                }
                else -> {
                    goHome(notificationId = pendingNotificationId)
                    // Cleared so a later checkProfile does not pass the same notification again.
                    pendingNotificationId = null
                }
            }
        }
    }

    private fun goVerifyEmail() {
        val intent = Intent(this, CreateAccount_EmailSuccessActivity::class.java)
        startActivity(intent)
    }

    private fun goVerifyPhone() {
        val intent = Intent(this, CreateAccount_NumberPhoneOTPActivity::class.java)
        startActivity(intent)
    }

    override fun retry() {
        super.retry()
        // For a logged-out user, retry does nothing beyond the base behaviour.
        if (isLoggedIn()) {
            getSettingsAndContinue()
        }
    }

    private fun readBranchParams() {
        Branch.getInstance().initSession(object : Branch.BranchReferralInitListener {
            override fun onInitFinished(referringParams: JSONObject?, error: BranchError?) {
                if (error == null) {
                    // optString gives an empty string for a missing key, so the empty check also
                    // covers the absent case. refCode is null only when referringParams is null.
                    val refCode = referringParams?.optString("ref")
                    // Save the referral code when present
                    if (refCode != null && refCode.isNotEmpty()) {
                        // Save ref data
                        UserPrefs.saveCreateAccountRefCode(refCode)

                        // Show create account later
                        showCreateAccount = true
                    }
                }
                // Runs even on a Branch error, leaving showCreateAccount unchanged.
                checkInfo()
            }
        }, intent.data, this)
    }

    private fun handleNotification() {
        val notificationId =
            intent?.extras?.getString(RemoteNotification.NOTIFICATION_ID_PARAM) ?: return
        if (HomeActivity.isCreated) {
            // Only if user is logged in
            if (GlobalStorage.isLoggedIn()) {
                val homeIntent = Intent(this, HomeActivity::class.java)
                // The extras are non-null here because notificationId was just read from them.
                homeIntent.putExtras(this.intent.extras!!)
                startActivity(homeIntent)
                finish()
            }
        } else {
            // Held until checkProfile reaches goHome, since no HomeActivity exists to receive it
            // yet.
            pendingNotificationId = notificationId
        }
    }
}
