/*
 * Gives every screen shared helpers that it calls on itself. These are a loading dialog built on
 * first use, a disposeBag that is cleared in onDestroy, keyboard show and hide, and the no-network
 * popup with its retry hook. The referral flag lives in the companion, so one value is shared by
 * all screens. setNeedShowCreateAccount raises it, and the first screen to reach onResume lowers
 * it and calls onRefCodeReceived.
 */
package net.fenvidor.c4p.base.activity

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity

import io.reactivex.disposables.CompositeDisposable

import net.fenvidor.c4p.common.dialog.LoadingDialog
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.common.util.Utils

/**
 * Base of every screen: the loading popup, the subscriptions that end with the screen, the keyboard,
 * waiting for the network, and the referral code that a deep link hands over.
 */
abstract class BaseActivity : AppCompatActivity() {
    val disposeBag = CompositeDisposable()

    private val loadingDialog by lazy { LoadingDialog(this) }

    fun showLoading() {
        // isFinishing is checked because a dialog shown while the screen is going away has no
        // window to attach to.
        if (!isFinishing && !loadingDialog.isShowing) loadingDialog.show()
    }

    fun hideLoading() {
        if (loadingDialog.isShowing) loadingDialog.dismiss()
    }

    fun hideKeyboard() {
        // With nothing focused, the decor view still supplies a window token, so the keyboard
        // closes either way.
        val view = currentFocus ?: window.decorView
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(view: View) {
        // Focus comes first, as the input method opens only for the focused view.
        view.requestFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun goCreateAccountScreen() {
        // By name, as the account screen is compiled only together with the screens it reaches.
        startActivity(Intent().setClassName(this, "net.fenvidor.c4p.ui.activity.register.CreateAccount_InforActivity"))
    }

    /**
     * While waiting, the no-network popup stays up; its OK closes it and calls retry() once the
     * network is back.
     */
    fun setWaitingForNetwork(waiting: Boolean) {
        if (waiting) {
            // The lambda's value is the network check itself, and retry runs only when the network
            // is up at the moment OK is pressed.
            DialogUtil.showNoNetworkError(this) { Utils.isNetworkAvailable(this).also { if (it) retry() } }
        } else {
            DialogUtil.hideNoNetworkError()
        }
    }

    /**
     * Subclasses override this to repeat what failed for lack of network; the base does nothing.
     */
    open fun retry() {}

    /**
     * A referral code arrived (see setNeedShowCreateAccount) while this screen was open.
     */
    open fun onRefCodeReceived() {
        goCreateAccountScreen()
    }

    override fun onResume() {
        super.onResume()
        if (needShowCreateAccount) {
            // The flag is lowered before the call, so the code is handled once, even if
            // onRefCodeReceived opens another screen that then resumes.
            needShowCreateAccount = false
            onRefCodeReceived()
        }
    }

    override fun onDestroy() {
        // The dialog is dismissed before the window is torn down, and clearing the bag disposes
        // every subscription so no callback reaches a destroyed screen.
        hideLoading()
        disposeBag.clear()
        super.onDestroy()
    }

    companion object {
        private var needShowCreateAccount = false

        /**
         * Set when a referral link opens while the app runs; the next screen to resume handles it.
         */
        fun setNeedShowCreateAccount(need: Boolean) {
            needShowCreateAccount = need
        }
    }
}
