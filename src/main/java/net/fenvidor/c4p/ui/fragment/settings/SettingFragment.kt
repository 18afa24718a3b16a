/*
 * Runs the account and settings tab of the home screen, switching between a logged-in layout and a
 * dimmed guest layout based on GlobalStorage. bindProfile redraws the screen from the cached
 * profile and points, and runs on view creation, on each resume and after each profile fetch.
 * onShow, onResume and pull-to-refresh call getProfile on LogoutViewModel, and its
 * getProfileSuccess emissions feed back into bindProfile. A logout confirmation goes through the
 * ViewModel, and its isSuccess emission clears the local session. Static flags, here and in other
 * screens, pass one-shot signals that onStart and onResume consume and reset.
 */
package net.fenvidor.c4p.ui.fragment.settings

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.view.children
import androidx.lifecycle.Observer
import org.koin.androidx.viewmodel.ext.android.viewModel

import com.bumptech.glide.Glide

import io.reactivex.disposables.CompositeDisposable

import java.util.UUID

import kotlinx.android.synthetic.main.fragment_setting.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.fragment.HomeChildFragment
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.remote.service.FileUrlProvider
import net.fenvidor.c4p.ui.activity.WebActivity
import net.fenvidor.c4p.ui.activity.delete_account.DeleteAccountActivity
import net.fenvidor.c4p.ui.activity.fundraisers.MyFundraisersActivity
import net.fenvidor.c4p.ui.activity.fundraisers.fragment.FundraiserCreatedFragment
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.activity.init.LogoutViewModel
import net.fenvidor.c4p.ui.activity.init.StartupActivity
import net.fenvidor.c4p.ui.activity.login.LoginWithFBGoogleActivity
import net.fenvidor.c4p.ui.activity.my_coupons.MyCouponsActivity
import net.fenvidor.c4p.ui.activity.my_donations_and_savings.MyDonationAndSavingActivity
import net.fenvidor.c4p.ui.activity.point.EarnPointsActivity
import net.fenvidor.c4p.ui.activity.point.MyPointsHistoryActivity
import net.fenvidor.c4p.ui.activity.profile.ChangePassword_PassActivity
import net.fenvidor.c4p.ui.activity.profile.ProfileActivity
import net.fenvidor.c4p.ui.fragment.deals.BusinessFragment
import net.fenvidor.c4p.ui.fragment.favorites.fragments.BroweFundraiserListener
import net.fenvidor.c4p.ui.fragment.fundraisers.FundraisersFragment

class SettingFragment : HomeChildFragment() {

    /**
     * Holds the Rx subscriptions made in bindViewModel and onViewCreated.
     */
    val disposeBag by lazy { CompositeDisposable() }
    private val mViewModel: LogoutViewModel by viewModel()

    companion object {
        // Read in onStart: when true, the local session is wiped without going through the
        // ViewModel's logout call.
        var autoLogoutWithoutAPI = false
        // Kept in the companion, so every instance shares it. It must be set through newInstance
        // before onResume consumes a browse flag, or reading it throws
        // UninitializedPropertyAccessException.
        private lateinit var listener: BroweFundraiserListener

        // Each call overwrites the shared listener, so the most recent caller receives
        // goFundraiser and goDeal for all instances.
        fun newInstance(_listener: BroweFundraiserListener): SettingFragment {
            listener = _listener
            return SettingFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs in onCreate, so the logout subscription is added once per fragment instance.
        // The subscriptions in onViewCreated are added again each time the view is recreated.
        bindViewModel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    /* View */
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lnMyPoints.setOnClickListener {
            val intent = Intent(activity, MyPointsHistoryActivity::class.java)
            startActivity(intent)
        }
        lnHowItWorks.setOnClickListener {
            val intent = Intent(activity!!, WebActivity::class.java)
            // The four web rows differ only in the URL extra. Each one opens WebActivity with
            // DESKTOP_MODE set to false.
            intent.putExtra("URL", "https://www.webapp.example/how-it-works?isMobile=true")
            intent.putExtra("DESKTOP_MODE", false)
            startActivity(intent)
        }
        lnAboutUs.setOnClickListener {
            val intent = Intent(activity!!, WebActivity::class.java)
            intent.putExtra("URL", "https://www.webapp.example/how-it-works?isMobile=true#about")
            intent.putExtra("DESKTOP_MODE", false)
            startActivity(intent)
        }
        lnTermsConditions.setOnClickListener {
            val intent = Intent(activity!!, WebActivity::class.java)
            intent.putExtra("URL", "https://www.webapp.example/terms-and-conditions?isMobile=true")
            intent.putExtra("DESKTOP_MODE", false)
            startActivity(intent)
        }
        lnPrivacy.setOnClickListener {
            val intent = Intent(activity!!, WebActivity::class.java)
            intent.putExtra("URL", "https://www.webapp.example/privacy-policy?isMobile=true")
            intent.putExtra("DESKTOP_MODE", false)
            startActivity(intent)
        }
        // Sets the static label on tvPoints. bindProfile writes the numeric balance into
        // tvEarnPoints, not into this view.
        tvPoints.text = (getString(R.string.earn_free_points))
        bindProfile()

        lnLoginCreate.setOnClickListener {
            goLogin()
        }

        // Each successful fetch has already refreshed the profile cache, so re-binding here shows
        // the new name, code, avatar and points.
        disposeBag.add(mViewModel.getProfileSuccess.subscribe {
            swipeRefreshLayout.isRefreshing = false
            bindProfile()
        })

        // Both error and loading stop the spinner. loading only stops it when it turns false, so a
        // true value never starts it.
        mViewModel.error.observe(this, Observer {
            swipeRefreshLayout.isRefreshing = false
        })

        mViewModel.loading.observe(this, Observer {
            if (!it) {
                swipeRefreshLayout.isRefreshing = false
            }
        })

        swipeRefreshLayout.setOnRefreshListener {
            // Guests have no profile request whose result would stop the spinner, so it is cleared
            // immediately.
            if (GlobalStorage.isLoggedIn()) {
                mViewModel.getProfile()
            } else {
                swipeRefreshLayout.isRefreshing = false
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (autoLogoutWithoutAPI) {
            // The flag is reset before clearing, so the wipe happens once per set, even if onStart
            // runs again.
            autoLogoutWithoutAPI = false
            clearDataAndGoToStartUp()
        }
    }

    override fun onResume() {
        super.onResume()
        bindProfile()

        // Both browse flags are static, one-shot signals. If both are set, goFundraiser is called
        // first and then goDeal within the same resume.
        if (FundraiserCreatedFragment.isBrowseFundraiser) {
            FundraiserCreatedFragment.isBrowseFundraiser = false
            listener.goFundraiser()
        }
        if (MyCouponsActivity.isBrowseDeal) {
            MyCouponsActivity.isBrowseDeal = false
            listener.goDeal()
        }

        if (GlobalStorage.isLoggedIn()) {
            mViewModel.getProfile()
        }
    }

    /**
     * The logged-in branch shows the account views, restores full opacity and attaches the account
     * click handlers. The guest branch hides the avatar and the copy-ID row and dims the rows to
     * 0.6 alpha.
     */
    private fun bindProfile() {
        val isLoggedIn = GlobalStorage.isLoggedIn()
        if (isLoggedIn) {
            lnLogin.visibility = View.GONE
            rlFreePoints.visibility = View.VISIBLE
            flAvatar.visibility = View.VISIBLE

            // Rows tagged ALWAYS_VISIBLE are skipped in both branches, so their opacity never
            // changes here.
            lnContent.children.forEach { view ->
                if (view.tag != "ALWAYS_VISIBLE") {
                    view.alpha = 1f
                }
            }
            // The non-null assertions require GlobalStorage.profile to be set whenever isLoggedIn
            // returns true; otherwise this throws.
            tvName.text = GlobalStorage.profile!!.fullName
            val refCode = GlobalStorage.profile?.refCode ?: ""
            lbCopyID.visibility = View.VISIBLE
            val id = lbCopyID.findViewWithTag<TextView>("TITLE")
            val numberParticipant = GlobalStorage.profile!!.numberParticipant ?: 0
            // For example, numberParticipant 3 picks id_code2, while null or 0 picks id_code1. The
            // text becomes the label, a colon and the refCode.
            id.text = getString(if (numberParticipant > 0) R.string.id_code2 else R.string.id_code1) + ": " + refCode

            val url = GlobalStorage.profile!!.photo?.url
            // A relative photo path is resolved by FileUrlProvider. A null result from the
            // provider is passed on as an empty string, so the default drawable is used only when
            // the profile has no photo path.
            if (url != null && url.isNotEmpty()) {
                val avatar = FileUrlProvider.instance.getFullUrlByPath(url)
                loadImageAvatar(avatar ?: "")
            } else {
                loadImageAvatar(null)
            }

            // setOnClickListener replaces the previous handler, so the repeated bind calls do not
            // stack duplicate handlers.
            ivAvatar.setOnClickListener {
                goProfile()
            }

            lnPersonalDetails.setOnClickListener {
                goProfile()
            }

            rlLogout.setOnClickListener {
                showLogOutAlertDialog()
            }

            lnMyFundraisersItem.setOnClickListener {
                val intent = Intent(activity!!, MyFundraisersActivity::class.java)
                startActivity(intent)
            }
            lnMyCoupons.setOnClickListener {
                showMyCoupons()
            }

            lnMyPoint.setOnClickListener {
                val intent = Intent(activity!!, MyPointsHistoryActivity::class.java)
                startActivity(intent)
            }

            lnMySavings.setOnClickListener {
                val intent = Intent(activity!!, MyDonationAndSavingActivity::class.java)
                startActivity(intent)
            }
            lnChangePass.setOnClickListener {
                goChangePassword()
            }

            rlDeleteAccount.setOnClickListener {
                val intent = Intent(activity!!, DeleteAccountActivity::class.java)
                startActivity(intent)
            }

            lnEarnPoints.setOnClickListener {
                val intent = Intent(activity!!, EarnPointsActivity::class.java)
                startActivity(intent)
            }

            lbReferFriend.setOnClickListener {
                val intent = Intent(activity!!, EarnPointsActivity::class.java)
                intent.putExtra("ONLY_REFER_FRIEND", true)
                startActivity(intent)
            }

            lbCopyID.setOnClickListener {
                // The code is read at click time rather than from refCode above, so the copy
                // reflects the latest fetched profile.
                val code = GlobalStorage.profile?.refCode ?: ""
                Utils.copyTextToClipboard(activity!!, code)
            }
        } else {
            flAvatar.visibility = View.GONE
            lbCopyID.visibility = View.GONE
            lnContent.children.forEach { view ->
                if (view.tag != "ALWAYS_VISIBLE") {
                    view.alpha = 0.6f
                }
            }
        }

        if (GlobalStorage.isLoggedIn()) {
            // Points come from the cached GlobalStorage.myPoints and are truncated by toInt. For
            // example, 12.9 shows as 12, and a missing value shows as 0.
            val point = GlobalStorage.myPoints?.available_point ?: 0.0
            updatePoints(point.toInt())
        }
    }

    /**
     * Only null selects the bundled default avatar. Any non-null string is handed to Glide as the
     * image source.
     */
    private fun loadImageAvatar(url: String?) {
        val imgUrl = url
        if (imgUrl == null) {
            Glide.with(this)
                .load(R.drawable.ic_avatar_default)
                .custom()
                .into(ivAvatar)
        } else {
            Glide.with(this)
                .load(imgUrl)
                .custom()
                .into(ivAvatar)
        }
    }

    private fun bindViewModel() {
        // A successful logout response clears local data and restarts at StartupActivity.
        disposeBag.add(mViewModel.isSuccess().subscribe {
            clearDataAndGoToStartUp()
        })
    }

    fun goProfile(clearTask: Boolean = false) {
        val intent = Intent(activity, ProfileActivity::class.java)
        if (clearTask) {
            // NEW_TASK together with CLEAR_TASK removes the existing back stack, so Back cannot
            // return to the old screens.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
    }

    fun goChangePassword() {
        startActivity(Intent(activity, ChangePassword_PassActivity::class.java))
    }

    fun goLogin() {
        val intent = Intent(activity, LoginWithFBGoogleActivity::class.java)
        // Set before launching login so the login screen knows it was opened from here. goStartUp
        // resets the flag to false.
        LoginWithFBGoogleActivity.isBackToSetting = true
        startActivity(intent)
    }

    fun goStartUp() {
        val intent = Intent(activity, StartupActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        LoginWithFBGoogleActivity.isBackToSetting = false
        startActivity(intent)
    }

    private fun showMyCoupons() {
        startActivity(Intent(activity, MyCouponsActivity::class.java))
    }

    fun showLogOutAlertDialog() {
        val message = getString(R.string.log_out_message)
        // Confirming only sends the device's ANDROID_ID to fcmDeviceIDLogout. The local session is
        // cleared later, when isSuccess emits in bindViewModel.
        DialogUtil.showConfirmDialog(activity!!, message, getString(R.string.ok).toUpperCase(), getString(R.string.cancel).toUpperCase()) {
            mViewModel.fcmDeviceIDLogout(Settings.Secure.getString(context!!.contentResolver, Settings.Secure.ANDROID_ID))
        }
    }

    private fun clearDataAndGoToStartUp() {
        // The profile is nulled and the prefs are cleared before navigating. Both fragments get a
        // new random lastFilterUserId, so it cannot equal any value they stored before.
        // StartupActivity then opens in a cleared task.
        GlobalStorage.profile = null
        UserPrefs.clear()
        FundraisersFragment.lastFilterUserId = UUID.randomUUID().toString()
        BusinessFragment.lastFilterUserId = UUID.randomUUID().toString()
        goStartUp()
    }

    @SuppressLint("SetTextI18n")
    override fun updatePoints(points: Int) {
        // The superclass handling always runs, but the number is written into tvEarnPoints only
        // for a logged-in user.
        super.updatePoints(points)
        if (GlobalStorage.isLoggedIn()) {
            tvEarnPoints.text = points.toString()
        }
    }

    override fun onShow() {
        super.onShow()
        // A points refresh is requested only when the host is HomeActivity. The profile refetch
        // below depends only on login state.
        if (activity is HomeActivity) {
            val activity = (activity as HomeActivity)
            activity.requestGetPoints()
        }

        if (GlobalStorage.isLoggedIn()) {
            mViewModel.getProfile()
        }
    }
}
