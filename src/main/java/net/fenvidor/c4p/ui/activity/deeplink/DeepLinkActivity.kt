/*
 * Routes an incoming deep link. The exact plain "open" URI goes straight to SplashActivity, and
 * any other link goes through a Branch session whose referring params may carry a "ref" code. A
 * non-empty code is saved to UserPrefs. On a cold start it opens Splash with a flag to show
 * account creation; otherwise, if no one is logged in, it sets BaseActivity's create-account flag.
 */
package net.fenvidor.c4p.ui.activity.deeplink

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import io.branch.referral.Branch
import io.branch.referral.BranchError

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.activity.init.SplashActivity
import net.fenvidor.c4p.ui.activity.init.StartupActivity

import org.json.JSONObject

class DeepLinkActivity : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_deep_link)
	}

	override fun onStart() {
		super.onStart()

		// A plain "open" link just launches the app; anything else is handled by Branch
		if (intent.data != null && intent.data.toString() == "c4p://open?action=open") {
			startActivity(Intent(this@DeepLinkActivity, SplashActivity::class.java))
			finish()
			return
		}

		readBranchParams()
	}

	override fun onNewIntent(intent: Intent?) {
		super.onNewIntent(intent)
		// Replaces the stored intent so that intent.data, which onStart and readBranchParams read
		// later, holds the newest link rather than the one that first launched the activity.
		setIntent(intent)
	}

	private fun readBranchParams() {
		Branch.getInstance().initSession(Branch.BranchReferralInitListener { referringParams, error ->
			if (error != null) {
				finish()
			} else {
				val refCode = referringParams?.optString("ref")
				// optString returns an empty string for a missing key, so the empty check also
				// covers links with no "ref".
				if (refCode != null && refCode.isNotEmpty()) {
					UserPrefs.saveCreateAccountRefCode(refCode)

					// Cold start: launch the app and go straight to account creation
					if (!SplashActivity.isCreated  && !HomeActivity.isCreated && !StartupActivity.isCreated) {
						val intent = Intent(this@DeepLinkActivity, SplashActivity::class.java)
						intent.putExtra("SHOW_CREATE_ACCOUNT_PARAM", true)
						startActivity(intent)
						finish()
						return@BranchReferralInitListener
					}
					else if (!GlobalStorage.isLoggedIn()) {
						// The app is already running and logged out, so a flag is set for
						// BaseActivity to act on; a logged-in user only keeps the saved code.
						BaseActivity.setNeedShowCreateAccount(true)
					}
				}

				// Reached for every error-free result except the cold-start path, which returns
				// early.
				finish()
			}
		}, this.intent.data, this)
	}
}
