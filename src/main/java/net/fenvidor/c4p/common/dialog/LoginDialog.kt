/*
 * A full-screen login chooser that turns each button tap into one Listener callback: email, create
 * account, Facebook, Google or cancel. Cancel is reported both for the close icon and for a system
 * cancel such as the back press.
 */
package net.fenvidor.c4p.common.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import net.fenvidor.c4p.R

class LoginDialog(context: Context,
                  listener: Listener?=null,
                  themeResId: Int = R.style.FullScreenDialogStyle) : Dialog(context, themeResId) {
    interface Listener{
        fun loginWithEmail()
        fun goCreateAccount()
        fun loginWithFacebook()
        fun loginWithGoogle()
        fun cancelLogin()
    }
    var listener: Listener? = null
    private var isCard: Boolean = false
    init {
        val view = LayoutInflater
                .from(context)
                .inflate(R.layout.dialog_login, null)
        setContentView(view)
        view.findViewById<LinearLayout>(R.id.lnLoginWithEmailInDetail).setOnClickListener {
           // Inside init, listener names the constructor parameter, which shadows the property.
           // All these lambdas therefore call the object passed at construction, and assigning the
           // listener property afterwards does not reach them.
           listener?.loginWithEmail()
        }
        view.findViewById<LinearLayout>(R.id.btnNext).setOnClickListener {
            listener?.goCreateAccount()
        }
        view.findViewById<RelativeLayout>(R.id.btnLoginFacebook).setOnClickListener {
            listener?.loginWithFacebook()
        }
        view.findViewById<RelativeLayout>(R.id.btnLoginGoogle).setOnClickListener {
            listener?.loginWithGoogle()
        }
        // Only reports the cancel; closing the dialog is left to the listener.
        view.findViewById<ImageView>(R.id.ivClosePopup).setOnClickListener{listener?.cancelLogin()}

        window?.attributes?.windowAnimations = R.style.DialogAnimation
        setOnCancelListener {
            listener?.cancelLogin()
        }
        isCard = true
    }
}
