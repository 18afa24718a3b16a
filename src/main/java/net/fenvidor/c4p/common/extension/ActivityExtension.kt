/*
 * Screen helpers written as Activity and Context extensions, each with a plain function beside it
 * for callers that pass the activity as an argument; the plain forms only forward. They cover the
 * one-button alert, closing a screen, the status bar colour, and turning server message keys into
 * resource text.
 */
package net.fenvidor.c4p.common.extension

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.View

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

import net.fenvidor.c4p.R

/**
 * Shows message in the one-button popup; with onOk, OK is the only way out and runs it.
 */
fun Activity.showSimpleAlert(message: String?, onOk: (() -> Unit)? = null) {
    DialogUtil.showDialogError(this, message.orEmpty(), onOk)
}

/**
 * A null context, or one that is not an Activity, shows nothing.
 */
fun showSimpleAlert(context: Context?, message: String?, onOk: (() -> Unit)? = null) {
    (context as? Activity)?.showSimpleAlert(message, onOk)
}

fun Activity.back() {
    finish()
}

// The same JVM signature as Activity.back(), so under another JVM name.
@JvmName("backActivity")
fun back(activity: Activity) {
    activity.back()
}

/**
 * Status bar in the given colour; dark icons on white, light icons on any other colour.
 */
fun Activity.changeStatusBarColor(@ColorRes color: Int) {
    window.statusBarColor = ContextCompat.getColor(this, color)
    // The light-status-bar flag exists from API 23; below that, only the colour changes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val flags = window.decorView.systemUiVisibility
        // Only the framework's white resource id counts as white, not another resource that holds
        // the same colour value. The other flags in systemUiVisibility are kept.
        window.decorView.systemUiVisibility = if (color == android.R.color.white)
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
}

fun Activity.changeStatusBarColorRed() {
    changeStatusBarColor(R.color.colorRed1)
}

@JvmName("changeStatusBarColorRedOf")
fun changeStatusBarColorRed(activity: Activity) {
    activity.changeStatusBarColorRed()
}

fun Activity.changeStatusBarColorWhite() {
    changeStatusBarColor(android.R.color.white)
}

/**
 * The text of the string resource named by a server message key ("user.email.existed" reads
 * R.string.user_email_existed); text with no such resource comes back as it is.
 */
fun Context.getStringResourceByName(name: String?): String {
    // Null or empty input gives the generic error text.
    if (name.isNullOrEmpty()) return getString(R.string.default_error)
    // getIdentifier returns 0 when no string resource has that name, which sends the text back
    // unchanged.
    val id = resources.getIdentifier(name.replace('.', '_'), "string", packageName)
    return if (id != 0) getString(id) else name
}

@JvmName("getStringResourceByNameOf")
fun getStringResourceByName(context: Context, name: String?): String = context.getStringResourceByName(name)
