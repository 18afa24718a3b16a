/*
 * Startup screen that offers login, or guest entry into HomeActivity on either the deals or the
 * fundraisers fragment. On creation it either forwards to account creation or launches
 * DeepLinkActivity, then marks the shared isCreated flag, which onDestroy clears. Each resume of a
 * logged-in user fetches the profile, then points, then routes by verification state; all
 * subscriptions go into disposeBag.
 */
package net.fenvidor.c4p.ui.activity.init

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.goHome
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.ui.activity.deeplink.DeepLinkActivity
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.activity.login.LoginWithFBGoogleActivity
import net.fenvidor.c4p.ui.activity.register.CreateAccount_EmailSuccessActivity
import net.fenvidor.c4p.ui.activity.register.CreateAccount_NumberPhoneOTPActivity

import org.koin.android.ext.android.inject

class StartupActivity : BaseActivity() {
    private val repository: Repository by inject()

    companion object {
        // Being in the companion object, this is one value for every instance, so destroying any
        // instance clears it.
        var isCreated: Boolean = false
        const val SHOW_CREATE_ACCOUNT_PARAM = "SHOW_CREATE_ACCOUNT_PARAM"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_startup)
        findViewById<LinearLayout>(R.id.lnLoginCreate).setOnClickListener {
            goLoginWithFBGoogle()
        }

        findViewById<LinearLayout>(R.id.rlDeal).setOnClickListener {
            goWithGuestDemoC4p("DealsFragment")
        }

        findViewById<LinearLayout>(R.id.rlFundraiser).setOnClickListener {
            goWithGuestDemoC4p("FundraisersFragment")
        }


        // A null intent or a missing extra both give false.
        val showCreateAccount = intent?.getBooleanExtra(SHOW_CREATE_ACCOUNT_PARAM, false) ?: false
        if (showCreateAccount && !GlobalStorage.isLoggedIn()) {
            goCreateAccountScreen()
        }

        // When the flag is set but the user is already logged in, neither screen is started and
        // this one stays shown.
        if (!showCreateAccount) {
            startActivity(Intent(this, DeepLinkActivity::class.java))
        }
        isCreated = true
    }

    override fun onDestroy() {
        super.onDestroy()
        isCreated = false
    }

    override fun onResume() {
        super.onResume()
        if(UserPrefs.isUserLoggedIn()) {
            // Points are requested only after the profile call succeeds; an error shows an alert
            // and ends the chain there.
            disposeBag.add(repository.getProfile().subscribe({
                getMyPoints()
            }, { e -> showSimpleAlert(e.localizedMessage) }))
        }
    }

    fun getMyPoints() {
        disposeBag.add(
            repository.getMyPoints().subscribe({
                checkProfile()
            },
                { e -> showSimpleAlert(e.localizedMessage) })
        )
    }

    private fun checkProfile() {
        // Order matters: any verified contact goes home, then an unverified email wins over an
        // unverified phone. With email_verified false, a non-empty email and an unverified phone,
        // the email screen opens. A null profile, or no email or phone, starts nothing.
        if (GlobalStorage.profile?.email_verified == true || GlobalStorage.profile?.phone_number_verified == true) {
            goHome()
        } else if (GlobalStorage.profile?.email_verified != true && GlobalStorage.profile?.email?.isNotEmpty() == true) {
            goVerifyEmail()
        } else if (GlobalStorage.profile?.phone_number_verified != true && GlobalStorage.profile?.phoneNumber?.isNotEmpty() == true) {
            goVerifyPhone()
        }
    }

    /** Go verify email */
    private fun goVerifyEmail() {

        startActivity(Intent(this, CreateAccount_EmailSuccessActivity::class.java))
    }

    /** Go verify phone number */
    private fun goVerifyPhone() {
        startActivity(Intent(this, CreateAccount_NumberPhoneOTPActivity::class.java))
    }

    fun goLoginWithFBGoogle() {
        val intent = Intent(this, LoginWithFBGoogleActivity::class.java)
        LoginWithFBGoogleActivity.isBackToSetting = false
        startActivity(intent)
    }

    fun goWithGuestDemoC4p(fragment: String) {
        val intent = Intent(this, HomeActivity::class.java)
        // The fragment name is passed to HomeActivity under the key "firstFragment".
        intent.putExtra("firstFragment", fragment)
        startActivity(intent)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
