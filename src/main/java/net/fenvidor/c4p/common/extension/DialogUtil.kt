/*
 * Builds and shows the app's popups on Android Dialog objects: each show method fills one layout
 * resource, writes the caller's text into it, wires its buttons and then shows it. Most popups
 * share one slot, mDialog. Every show method first calls dismiss() to close whatever sits there,
 * then creates a new Dialog, stores it in the slot and shows it, so only one such popup is tracked
 * at a time. The no-network popup has its own slot and its own show and hide pair, so it can sit
 * over any other popup. Taps reach callers through click listeners, lambdas or the two listener
 * interfaces, and several of these callbacks leave closing the popup to the caller.
 */
package net.fenvidor.c4p.common.extension

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Calendar
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.ShareAction
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.response.Setting

/**
 * Holds no instance state; every member lives in the companion object and is called on the class
 * name.
 */
class DialogUtil {

    /**
     * Callbacks for popups that return typed text. The report popup calls only onClickOption2,
     * passing the report text. The e-mail export popup calls only onClickOption1, passing the
     * address.
     */
    interface ListenerOnClickButtonPopup {
        fun onClickOption1(content: String)
        fun onClickOption2(content: String)
    }

    /**
     * Callbacks for the export date popup. Each of its two option rows and two calendar icons
     * forwards a single tap with no arguments, so no dates travel back through this interface.
     */
    interface ListenerOnChooseDay {
        fun onClickOption1()
        fun onClickOption2()
        fun onClickCalendarFrom()
        fun onClickCalendarTo()
    }

    companion object {
        /**
         * Shared popup slot. Outside code can read it, but only this object assigns it. It is null
         * when no tracked popup exists.
         */
        var mDialog: Dialog? = null
            private set

        /**
         * Separate slot for the no-network popup, touched only by showNoNetworkError and
         * hideNoNetworkError, so dismiss() never closes it.
         */
        var mNetworkErrorDialog: Dialog? = null
            private set

        /**
         * Closes the tracked popup and clears the slot only while the popup is showing. A popup
         * the user already closed with back or an outside tap keeps its reference until the next
         * show method overwrites mDialog.
         */
        fun dismiss() {
            if (mDialog != null && mDialog!!.isShowing) {
                mDialog!!.dismiss()
                mDialog = null
            }
        }

        /**
         * show popup yes no
         */
        fun showDialogTwoOption(
            activity: Activity, content: String, button1Title: String, button2Title: String,
            button1Event: View.OnClickListener, button2Event: View.OnClickListener
        ) {
            // Closing the old popup before the slot is overwritten matters: a popup left on screen
            // after its reference is replaced can no longer be reached by dismiss().
            dismiss()
            // The Dialog is bound to the Activity's window, so the Activity must still be running
            // when show() is called.
            mDialog = Dialog(activity)
            mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // A transparent window background lets the layout's own shape and corners show
            // through. The setLayout call after setContentView makes the popup full width and as
            // tall as its content.
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog!!.setContentView(R.layout.dialog_forget_password)
            mDialog!!.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT
            )
            val lnOption1 = mDialog!!.findViewById<LinearLayout>(R.id.lnOption1)
            val lnOption2 = mDialog!!.findViewById<LinearLayout>(R.id.lnOption2)

            val btnOption1 = mDialog!!.findViewById<TextView>(R.id.tvOption1)
            val btnOption2 = mDialog!!.findViewById<TextView>(R.id.tvOption2)
            val tvContent = mDialog!!.findViewById<TextView>(R.id.tvContent)
            val tvCancel = mDialog!!.findViewById<TextView>(R.id.tvCancel)

            // The two option rows only forward taps to the caller's listeners and leave the popup
            // open, so the caller must call dismiss(). Only the cancel text closes the popup here.
            lnOption1.setOnClickListener(button1Event)
            lnOption2.setOnClickListener(button2Event)
            tvCancel.setOnClickListener {
                dismiss()
            }

            btnOption1.text = button1Title
            btnOption2.text = button2Title
            tvContent.text = content
            // mDialog was just assigned on this path, so this check passes. The popup appears only
            // after all texts and listeners are in place.
            if (mDialog != null && !mDialog!!.isShowing) {
                mDialog!!.show()
            }
        }

        /**
         * Discard donation popup
         */
        fun showDialogDiscardDonation(activity: Activity, onClick1: View.OnClickListener) {
            // The discard, report, delete and redeem confirmations look up the same ids:
            // btnCancelReview, btnDiscardReview and btnClose. Each of their layouts must define
            // all three, or findViewById returns null and the next setOnClickListener call throws.
            dismiss()
            mDialog = Dialog(activity)
            mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog!!.setContentView(R.layout.dialog_discard_review)
            mDialog!!.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT
            )

            val btnCancel = mDialog!!.findViewById<TextView>(R.id.btnCancelReview)
            val btnDiscard = mDialog!!.findViewById<TextView>(R.id.btnDiscardReview)
            val btnClose = mDialog!!.findViewById<ImageView>(R.id.btnClose)

            btnCancel.setOnClickListener {
                dismiss()
            }
            btnClose.setOnClickListener {
                dismiss()
            }
            // The confirm action goes straight to the caller's listener without closing the popup,
            // so the caller decides when to call dismiss().
            btnDiscard.setOnClickListener(onClick1)

            if (mDialog != null && !mDialog!!.isShowing) {
                mDialog!!.show()
            }
        }

        /**
         * Confirm report popup
         */
        fun showDialogConfirmReport(activity: Activity, onClick1: View.OnClickListener) {
            dismiss()
            mDialog = Dialog(activity)
            mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mDialog!!.setContentView(R.layout.dialog_confirm_report)
            // Cancelable, so back or an outside tap also closes the popup. That path does not go
            // through dismiss(), so mDialog stays set while no longer showing.
            mDialog!!.setCancelable(true)
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog!!.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT
            )

            val btnCancel = mDialog!!.findViewById<TextView>(R.id.btnCancelReview)
            val btnDiscard = mDialog!!.findViewById<TextView>(R.id.btnDiscardReview)
            val btnClose = mDialog!!.findViewById<ImageView>(R.id.btnClose)

            btnCancel.setOnClickListener {
                dismiss()
            }
            btnClose.setOnClickListener {
                dismiss()
            }
            btnDiscard.setOnClickListener(onClick1)

            if (mDialog != null && !mDialog!!.isShowing) {
                mDialog!!.show()
            }
        }

        /**
         * Confirm Delete popup
         */
        fun showDialogConfirmDelete(activity: Activity, onClick1: View.OnClickListener) {
            // Same structure and ids as the report confirmation; only the inflated layout differs.
            dismiss()
            mDialog = Dialog(activity)
            mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mDialog!!.setContentView(R.layout.dialog_confirm_delete)
            mDialog!!.setCancelable(true)
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog!!.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT
            )

            val btnCancel = mDialog!!.findViewById<TextView>(R.id.btnCancelReview)
            val btnDiscard = mDialog!!.findViewById<TextView>(R.id.btnDiscardReview)
            val btnClose = mDialog!!.findViewById<ImageView>(R.id.btnClose)

            btnCancel.setOnClickListener {
                dismiss()
            }
            btnClose.setOnClickListener {
                dismiss()
            }
            btnDiscard.setOnClickListener(onClick1)

            if (mDialog != null && !mDialog!!.isShowing) {
                mDialog!!.show()
            }
        }

        /**
         * Confirm warning popup
         */
        fun showConfirmDialog(activity: Activity, message: String, okText: String, cancelText: String, onClick: () -> Unit) {
            // Takes a plain Kotlin lambda for the OK action, and sets its message and both button
            // labels from the arguments.
            dismiss()
            mDialog = Dialog(activity)
            mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mDialog!!.setContentView(R.layout.dialog_confirm)
            mDialog!!.setCancelable(true)
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog!!.window!!.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT
            )

            val tvCancel = mDialog!!.findViewById<TextView>(R.id.tvCancel)
            val tvOK = mDialog!!.findViewById<TextView>(R.id.tvOK)
            val btnClose = mDialog!!.findViewById<ImageView>(R.id.btnClose)
            val tvContent = mDialog!!.findViewById<TextView>(R.id.tvContent)

            tvContent.text = message
            tvCancel.text = cancelText
            tvOK.text = okText

            tvCancel.setOnClickListener {
                dismiss()
            }
            btnClose.setOnClickListener {
                dismiss()
            }
            // The popup is closed before onClick runs. If onClick opens another popup through this
            // object, that new popup takes mDialog and is not closed by a dismiss() call
            // afterwards.
            tvOK.setOnClickListener {
                dismiss()
                onClick()
            }

            if (mDialog != null && !mDialog!!.isShowing) {
                mDialog!!.show()
            }
        }

        /**
         * Confirm redeem popup
         */
        fun showDialogRedeem(activity: Activity, onClick1: View.OnClickListener) {
            // Same ids and wiring as the discard, report and delete confirmations, with the redeem
            // layout; the confirm tap again leaves closing to the caller.
            dismiss()
            mDialog = Dialog(activity)
            mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mDialog!!.setContentView(R.layout.dialog_confirm_redeem)
            mDialog!!.setCancelable(true)
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog!!.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT
            )

            val btnCancel = mDialog!!.findViewById<TextView>(R.id.btnCancelReview)
            val btnDiscard = mDialog!!.findViewById<TextView>(R.id.btnDiscardReview)
            val btnClose = mDialog!!.findViewById<ImageView>(R.id.btnClose)

            btnCancel.setOnClickListener {
                dismiss()
            }
            btnClose.setOnClickListener {
                dismiss()
            }
            btnDiscard.setOnClickListener(onClick1)

            if (mDialog != null && !mDialog!!.isShowing) {
                mDialog!!.show()
            }
        }

        /**
         * Change status popup
         */
        fun showDialogChangeStatus(activity: Activity, message: String, nameOption2: String, onClick1: View.OnClickListener) {
            dismiss()
            mDialog = Dialog(activity)
            mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // The change-status layout is shared with showDialogConfirmChangeEmail. The left
            // button only closes the popup. The right button takes its label from nameOption2 and
            // sends its tap to onClick1 without closing.
            mDialog!!.setContentView(R.layout.dialog_change_status)
            mDialog!!.setCancelable(true)
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog!!.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT
            )

            val btnOption1 = mDialog!!.findViewById<TextView>(R.id.btnOption1)
            val btnOption2 = mDialog!!.findViewById<TextView>(R.id.btnOption2)
            val tvContent = mDialog!!.findViewById<TextView>(R.id.tvContent)
            val btnClose = mDialog!!.findViewById<ImageView>(R.id.btnClose)

            tvContent.text = message
            btnOption2.text = nameOption2

            btnOption1.setOnClickListener {
                dismiss()
            }
            btnClose.setOnClickListener {
                dismiss()
            }
            btnOption2.setOnClickListener(onClick1)

            if (mDialog != null && !mDialog!!.isShowing) {
                mDialog!!.show()
            }
        }

        /**
         * report popup
         */
        fun showDialogTwoOptionReport(activity: Activity, listener: ListenerOnClickButtonPopup) {
            dismiss()
            mDialog = Dialog(activity)
            mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mDialog!!.setContentView(R.layout.dialog_report)
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog!!.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT
            )
            val lnOption1 = mDialog!!.findViewById<LinearLayout>(R.id.lnOption1)
            val lnOption2 = mDialog!!.findViewById<LinearLayout>(R.id.lnOption2)

            val edContent = mDialog!!.findViewById<EditText>(R.id.edContent)
            val btnClose = mDialog!!.findViewById<View>(R.id.btnClose)

            // The submit row starts disabled and dimmed to 30% opacity, so a report cannot be sent
            // before anything is typed.
            lnOption2.isEnabled = false
            lnOption2.alpha = 0.3f
            // Submit stays disabled until some report text is typed
            edContent.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // The text is trimmed, so input of only spaces or newlines keeps submit
                    // disabled: "  " stays disabled, while " x " enables it.
                    if (edContent.text.toString().trim().isNotEmpty()) {
                        lnOption2.isEnabled = true
                        lnOption2.alpha = 1f
                    } else {
                        lnOption2.isEnabled = false
                        lnOption2.alpha = 0.3f
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
            btnClose.setOnClickListener {
                dismiss()
            }
            // The popup closes before the listener runs, so a popup the listener opens is not torn
            // down. The EditText's text is still readable after the dialog closes.
            lnOption2.setOnClickListener {
                dismiss()
                listener.onClickOption2(edContent.text.toString())
            }
            // Option 1 acts as a cancel and sends nothing to the listener.
            lnOption1.setOnClickListener {
                dismiss()
            }
            if (mDialog != null && !mDialog!!.isShowing) {
                mDialog!!.show()
                // Show the keyboard once the dialog is on screen
                Handler().postDelayed({
                    edContent.requestFocus()
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(edContent, InputMethodManager.SHOW_IMPLICIT)
                }, 300L)
            }
        }

        /**
         * report success/popup /ok
         */
        fun showDialogReportSuccess(activity: Activity) {
            dismiss()
            mDialog = Dialog(activity)
            mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mDialog!!.setContentView(R.layout.dialog_report_success)
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog!!.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT
            )
            // Only the close icon is wired. The dialog keeps the default cancelable setting, so
            // back and outside taps close it too.
            val btnClose = mDialog!!.findViewById<ImageView>(R.id.ivClose)
            btnClose.setOnClickListener {
                dismiss()
            }

            if (mDialog != null && !mDialog!!.isShowing) {
                mDialog!!.show()
            }
        }

        fun showDialogJoinSuccess(activity: Activity, settings: List<Setting>, shareAction: (ShareAction) -> Unit) {
            dismiss()
            mDialog = Dialog(activity)
            // Not cancelable, so only the close icon closes this popup. The copy and share buttons
            // hand a ShareAction to the caller and leave the popup open.
            mDialog!!.setCancelable(false)
            mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mDialog!!.setContentView(R.layout.dialog_join_fundraiser_success)
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog!!.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT
            )
            // Both values default to zero. A missing setting, a null value, or a value that does
            // not split into exactly two parts on "|" gives 0 points and an amount of 0.
            var amount = 0.0
            var points = 0
            settings.find { it.name == "PARTICIPANT_EARN_POINT" }?.value?.let {
                val pointsAndAmount = it.split("|")
                if (pointsAndAmount.size == 2) {
                    points = pointsAndAmount[1].toInt()
                    amount = pointsAndAmount[0].toDouble()
                }
            }
            val tvReferFriends = mDialog!!.findViewById<TextView>(R.id.tvReferFriends)
            // Fills the [POINTS], [POINT_UNIT] and [AMOUNT] tokens of the subtitle. The singular
            // unit string is used only when points is exactly 1, so 0 points takes the plural
            // form.
            var refStr = activity.getString(R.string.join_fundraiser_success_subtitle).replace("[POINTS]", points.toString())
                .replace("[POINT_UNIT]", activity.getString(if (points == 1) R.string.point else R.string.points))
                .replace("[AMOUNT]", Utils.formatNumber(amount, 0))
            tvReferFriends.text = refStr
            val tvLinkShare = mDialog!!.findViewById<TextView>(R.id.tvLinkShare)
            // Shows the referral code from the stored profile. With no stored profile, the ?. call
            // yields null.
            tvLinkShare.text = GlobalStorage.getProfile()?.refCode
            /** Close*/
            mDialog!!.findViewById<ImageView>(R.id.ivClose).setOnClickListener {
                dismiss()
            }
            /** Copy*/
            mDialog!!.findViewById<LinearLayout>(R.id.lnShareCopy).setOnClickListener {
                shareAction(ShareAction.COPY)
            }
            /** Share facebook*/
            mDialog!!.findViewById<ImageView>(R.id.ivShareFacebook).setOnClickListener {
                shareAction(ShareAction.FACEBOOK)
            }
            /** Share twitter*/
            mDialog!!.findViewById<ImageView>(R.id.ivShareTwitter).setOnClickListener {
                shareAction(ShareAction.TWITTER)
            }
            /** Share by email*/
            mDialog!!.findViewById<ImageView>(R.id.ivShareEmail).setOnClickListener {
                shareAction(ShareAction.EMAIL)
            }
            /** Share by messenger*/
            mDialog!!.findViewById<ImageView>(R.id.ivShareMessenger).setOnClickListener {
                shareAction(ShareAction.MESSENGER)
            }

            if (mDialog != null && !mDialog!!.isShowing) {
                mDialog!!.show()
            }
        }

        /**
         * Error
         */
        fun showDialogError(activity: Activity, message: String, callback: (() -> Unit)? = null) {
            dismiss()
            mDialog = Dialog(activity)
            mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mDialog!!.setContentView(R.layout.dialog_one_button)
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog!!.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT
            )
            val btnClose = mDialog!!.findViewById<ImageView>(R.id.ivClose)
            val btnOK = mDialog!!.findViewById<LinearLayout>(R.id.btnOK)
            val tvString = mDialog!!.findViewById<TextView>(R.id.tvString)
            tvString.text = message
            // With a callback, the popup must be acknowledged through OK. The close icon is set
            // INVISIBLE, which keeps its space in the layout, and back and outside taps are turned
            // off. OK closes the popup before running the callback, so a popup opened by the
            // callback survives.
            if (callback != null) {
                btnOK.setOnClickListener {
                    dismiss()
                    callback()
                }
                btnClose.visibility = View.INVISIBLE
                btnClose.setOnClickListener {
                    dismiss()
                }
                mDialog!!.setCancelable(false)
            } else {
                // Without a callback, OK, the visible close icon, back and outside taps all just
                // close the popup.
                btnClose.visibility = View.VISIBLE
                btnOK.setOnClickListener {
                    dismiss()
                }
                btnClose.setOnClickListener {
                    dismiss()
                }
                mDialog!!.setCancelable(true)
            }
            if (mDialog != null && !mDialog!!.isShowing) {
                mDialog!!.show()
            }
        }

        /**
         * On each OK tap, closeWhenTapOK decides whether the popup goes away: returning false
         * keeps it on screen. The method takes a Context rather than an Activity, unlike the other
         * show methods.
         */
        fun showNoNetworkError(context: Context, closeWhenTapOK: () -> Boolean) {
            // Any earlier no-network popup is closed first, so repeated calls never stack copies.
            hideNoNetworkError()
            mNetworkErrorDialog = Dialog(context)
            mNetworkErrorDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mNetworkErrorDialog!!.setContentView(R.layout.dialog_no_network)
            mNetworkErrorDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mNetworkErrorDialog!!.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            // Not cancelable, so only an OK tap whose check returns true, or a call to
            // hideNoNetworkError, removes it.
            mNetworkErrorDialog!!.setCancelable(false)
            mNetworkErrorDialog!!.findViewById<LinearLayout>(R.id.btnOK).setOnClickListener {
                if (closeWhenTapOK()) {
                    hideNoNetworkError()
                }
            }

            if (mNetworkErrorDialog != null && !mNetworkErrorDialog!!.isShowing) {
                mNetworkErrorDialog!!.show()
            }
        }

        fun hideNoNetworkError() {
            // Unlike dismiss(), this closes the dialog without checking isShowing and always
            // clears the slot when it is set.
            if (mNetworkErrorDialog != null) {
                mNetworkErrorDialog!!.dismiss()
                mNetworkErrorDialog = null
            }
        }

        /**
         * message frequent
         */
        fun showDialogErrorFrequent(activity: Activity, date1: String, date2: String) {
            dismiss()
            mDialog = Dialog(activity)
            mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mDialog!!.setContentView(R.layout.dialog_one_frequent)
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog!!.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT
            )
            val btnClose = mDialog!!.findViewById<ImageView>(R.id.ivClose)
            val btnOK = mDialog!!.findViewById<LinearLayout>(R.id.btnOK)
            val tvString1 = mDialog!!.findViewById<TextView>(R.id.tvString1)
            val tvString3 = mDialog!!.findViewById<TextView>(R.id.tvString3)

            val str1 = activity.getString(R.string.message_popup_error_frequent)
            // The resource string is used as a String.format pattern, so it needs a format
            // specifier such as %s for date1 to appear. date2 is written after a leading space.
            tvString1.text = String.format(str1, date1)
            tvString3.text = " $date2"
            btnClose.setOnClickListener {
                dismiss()
            }
            btnOK.setOnClickListener {
                dismiss()
            }
            if (mDialog != null && !mDialog!!.isShowing) {
                mDialog!!.show()
            }
        }

        /**
         * Claim success
         */
        fun showDialogClaimSuccess(activity: Activity, settingExpireClaim: String, button1Event: View.OnClickListener, button2Event: View.OnClickListener) {
            dismiss()
            // Uses FullScreenDialogStyle instead of sizing with setLayout. It assigns
            // DialogAnimation as the window animation on the window's attributes before the
            // content is set.
            mDialog = Dialog(activity, R.style.FullScreenDialogStyle)
            mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val mWindow = mDialog!!.window
            val mParams = mWindow!!.attributes
            mParams?.apply {
                windowAnimations = R.style.DialogAnimation
            }
            mDialog!!.setContentView(R.layout.activity_claim_success)
            val lnRedeemNow = mDialog!!.findViewById<LinearLayout>(R.id.lnRedeemNow)
            val tvMaybeLater = mDialog!!.findViewById<TextView>(R.id.tvMaybeLater)
            val tvEarnPoints = mDialog!!.findViewById<TextView>(R.id.tvEarnPoints)
            val lnPoint = mDialog!!.findViewById<LinearLayout>(R.id.lnPoint)
            val tvMessageClaimDeal = mDialog!!.findViewById<TextView>(R.id.tvMessageClaimDeal)
            val ivBack = mDialog!!.findViewById<ImageView>(R.id.ivBack)
            val viewTapDismiss = mDialog!!.findViewById<View>(R.id.viewTapDismiss)
            // viewTapDismiss is a view inside the layout whose tap closes the popup, standing in
            // for an outside tap in this full-screen layout.
            viewTapDismiss.setOnClickListener {
                dismiss()
            }

            // Redeem now goes to button1Event, while Maybe later and the back arrow share
            // button2Event. None of these closes the popup by itself.
            lnRedeemNow.setOnClickListener(button1Event)
            tvMaybeLater.setOnClickListener(button2Event)
            ivBack.setOnClickListener(button2Event)

            //claim
            val strStartFrom = activity.getString(R.string.message_claim)
            // settingExpireClaim is formatted into the claim message the same way, so that
            // resource needs a matching format specifier.
            tvMessageClaimDeal.text = String.format(strStartFrom, settingExpireClaim)

            // The points row is shown only when GlobalStorage returns a points record. The record
            // is read again to fill in available_point, converted with toInt.
            if (GlobalStorage.getMyPoints() != null) {
                lnPoint.visibility = View.VISIBLE
                val myPoints = GlobalStorage.getMyPoints()
                tvEarnPoints.text = myPoints!!.available_point?.toInt().toString()
            } else {
                lnPoint.visibility = View.GONE
            }
            if (mDialog != null && !mDialog!!.isShowing) {
                mDialog!!.show()
            }
        }

        /**
         * Same layout, texts and wiring as showDialogChangeStatus, without the explicit
         * setCancelable(true). A Dialog is cancelable by default, so back and outside taps still
         * close it.
         */
        fun showDialogConfirmChangeEmail(activity: Activity, message: String, nameOption2: String, onClick2: View.OnClickListener) {
            dismiss()
            mDialog = Dialog(activity)
            mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mDialog!!.setContentView(R.layout.dialog_change_status)
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog!!.window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT
            )

            val btnOption1 = mDialog!!.findViewById<TextView>(R.id.btnOption1)
            val btnOption2 = mDialog!!.findViewById<TextView>(R.id.btnOption2)
            val tvContent = mDialog!!.findViewById<TextView>(R.id.tvContent)
            val btnClose = mDialog!!.findViewById<ImageView>(R.id.btnClose)

            tvContent.text = message
            btnOption2.text = nameOption2

            btnOption1.setOnClickListener {
                dismiss()
            }
            btnClose.setOnClickListener {
                dismiss()
            }
            btnOption2.setOnClickListener(onClick2)

            if (mDialog != null && !mDialog!!.isShowing) {
                mDialog!!.show()
            }
        }

        /** Export*/
        var tvFrom: TextView? = null
        /**
         * tvFrom, tvTo and lnOption2 are public and point at views of the latest export popup, so
         * code outside this method can reach them. Each showDialogExport call reassigns them, and
         * dismiss() does not clear them.
         */
        var tvTo: TextView? = null
        var lnOption2: LinearLayout? = null

        fun showDialogExport(activity: Activity, listener: ListenerOnChooseDay) {
            dismiss()
            mDialog = Dialog(activity, R.style.FullScreenDialogStyle)
            mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog!!.setContentView(R.layout.dialog_day_export)
            mDialog!!.setCancelable(true)
            val lnOption1 = mDialog!!.findViewById<LinearLayout>(R.id.lnOption1)
            lnOption2 = mDialog!!.findViewById<LinearLayout>(R.id.lnOption2)
            val ivClose = mDialog!!.findViewById<ImageView>(R.id.ivClose)
            val ivCalendarFrom = mDialog!!.findViewById<ImageView>(R.id.ivCalendarFrom)
            val ivCalendarTo = mDialog!!.findViewById<ImageView>(R.id.ivCalendarTo)
            val viewTapDismiss = mDialog!!.findViewById<View>(R.id.viewTapDismiss)
            viewTapDismiss.setOnClickListener {
                dismiss()
            }

            tvFrom = mDialog!!.findViewById<TextView>(R.id.tvFrom)
            tvTo = mDialog!!.findViewById<TextView>(R.id.tvTo)
            // The range starts as "01/01/" followed by the current year and ends at
            // Utils.getCurrentDay. Both values pass through Utils.parseFormatDateExport before
            // display.
            val from = "01/01/" + Calendar.getInstance().get(Calendar.YEAR)
            val to = Utils.getCurrentDay()
            tvFrom?.text = Utils.parseFormatDateExport(from)
            tvTo?.text = Utils.parseFormatDateExport(to)

            // None of the four export callbacks closes the popup; only ivClose and viewTapDismiss
            // do.
            lnOption2!!.setOnClickListener { listener.onClickOption2() }
            lnOption1.setOnClickListener { listener.onClickOption1() }
            ivClose.setOnClickListener { dismiss() }
            ivCalendarFrom.setOnClickListener { listener.onClickCalendarFrom() }
            ivCalendarTo.setOnClickListener { listener.onClickCalendarTo() }

            if (mDialog != null && !mDialog!!.isShowing) {
                mDialog!!.show()
            }
        }

        fun showDialogEmailExport(activity: Activity, taxReceipt: Boolean, listener: ListenerOnClickButtonPopup) {
            dismiss()
            mDialog = Dialog(activity, R.style.FullScreenDialogStyle)
            mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // ADJUST_RESIZE shrinks the window when the keyboard opens, so the e-mail field and
            // submit row stay in view.
            mDialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            mDialog!!.setContentView(R.layout.dialog_email_export)
            mDialog!!.setCancelable(true)

            val lnOption1 = mDialog!!.findViewById<LinearLayout>(R.id.lnOption1)
            val ivClose = mDialog!!.findViewById<ImageView>(R.id.ivClose)
            val edEmail = mDialog!!.findViewById<EditText>(R.id.edEmail)
            val viewTapDismiss = mDialog!!.findViewById<View>(R.id.viewTapDismiss)
            val tvTitle = mDialog!!.findViewById<TextView>(R.id.tvTitle)
            viewTapDismiss.setOnClickListener {
                dismiss()
            }

            // Submit starts disabled and dimmed, so nothing is sent before a valid address is
            // entered. The title wording depends on taxReceipt.
            lnOption1.isEnabled = false
            lnOption1.alpha = 0.3f
            tvTitle.text = if (taxReceipt) activity.getString(R.string.please_provide_your_email) else activity.getString(R.string.please_provide_your_email_export)

            // Submit stays disabled until a valid e-mail address is typed
            edEmail.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (isValidEmail(edEmail.text)) {
                        lnOption1.isEnabled = true
                        lnOption1.alpha = 1f
                    } else {
                        lnOption1.isEnabled = false
                        lnOption1.alpha = 0.3f
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
            // Submit passes the typed address but leaves the popup open; the caller closes or
            // replaces it.
            lnOption1.setOnClickListener {
                listener.onClickOption1(edEmail.text.toString())
            }
            ivClose.setOnClickListener {
                dismiss()
            }
            if (mDialog != null && !mDialog!!.isShowing) {
                mDialog!!.show()
                // Show the keyboard once the dialog is on screen
                Handler().postDelayed({
                    edEmail.requestFocus()
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(edEmail, InputMethodManager.SHOW_IMPLICIT)
                }, 500L)
            }

        }

        fun showDialogExportSuccess(activity: Activity, desc: String, email: String) {
            dismiss()
            mDialog = Dialog(activity, R.style.FullScreenDialogStyle)
            mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog!!.setContentView(R.layout.dialog_email_success)
            mDialog!!.setCancelable(true)
            val confirmDialog = mDialog!!.findViewById<View>(R.id.viewTapDismiss)
            confirmDialog.setOnClickListener {
                dismiss()
            }
            val ivClose = mDialog!!.findViewById<ImageView>(R.id.ivClose)
            val tvEmail = mDialog!!.findViewById<TextView>(R.id.tvEmail)
            // indexOf gives the first position of email inside desc, or -1 when desc does not
            // contain it. That index and both strings go to Utils.makeTextBoldAndColor2 together
            // with tvEmail.
            val boldIndex = desc.indexOf(email)
            //BOLD EMAIL
            Utils.makeTextBoldAndColor2(activity, email, desc, boldIndex, tvEmail)
            ivClose.setOnClickListener {
                dismiss()
            }
            if (mDialog != null && !mDialog!!.isShowing) {
                mDialog!!.show()
            }
        }

        fun showDialogExportNoData(activity: Activity) {
            val message = activity.getString(R.string.text_export_no_data)
            // Reuses the error popup with no callback, so it closes on OK, the close icon, back or
            // an outside tap.
            showDialogError(activity, message, null)
        }

        fun isValidEmail(target: CharSequence): Boolean {
            // Returns false for empty input. Otherwise the whole sequence must match
            // Patterns.EMAIL_ADDRESS, so leading or trailing spaces also make it fail.
            return if (TextUtils.isEmpty(target)) {
                false
            } else {
                Patterns.EMAIL_ADDRESS.matcher(target).matches()
            }
        }

        fun showDialogRedeemSuccess(activity: Activity, onClick: View.OnClickListener) {
            dismiss()
            mDialog = Dialog(activity)
            mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            mDialog!!.setContentView(R.layout.dialog_redeemed_success)
            // Not cancelable, and OK goes straight to onClick without closing, so the popup stays
            // until the caller's listener or another show method closes it.
            mDialog!!.setCancelable(false)
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog!!.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            mDialog!!.findViewById<LinearLayout>(R.id.btnOK).setOnClickListener(onClick)
            if (mDialog != null && !mDialog!!.isShowing) {
                mDialog!!.show()
            }
        }
    }

}
