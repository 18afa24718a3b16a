/*
 * Both helpers replace the whole back stack with a single screen and close the caller, so pressing
 * back from the new screen leaves the app.
 */
package net.fenvidor.c4p.common.extension

import android.app.Activity
import android.content.Intent
import net.fenvidor.c4p.common.RemoteNotification
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.activity.init.StartupActivity

/**
 * Opens HomeActivity as the only screen of a new task. With a notification id it opens on the
 * notifications tab, which then shows that notification.
 */
fun Activity.goHome(notificationId: String? = null) {
    val intent = Intent(this, HomeActivity::class.java)
        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    // Only an id switches the tab; without one, the intent carries no extras.
    if (notificationId != null) {
        intent.putExtra(HomeActivity.TAB_INDEX_PARAM, HomeActivity.TAB_NOTIFICATION)
        intent.putExtra(RemoteNotification.NOTIFICATION_ID_PARAM, notificationId)
    }
    startActivity(intent)
    finish()
}

/**
 * Opens the landing screen (StartupActivity) as the only screen of a new task; with
 * showCreateAccount it goes on to account creation.
 */
fun Activity.goLogin(showCreateAccount: Boolean = false) {
    // The create-account extra is always put, false unless asked for, so the landing screen always
    // finds a value.
    startActivity(
        Intent(this, StartupActivity::class.java)
            .putExtra(StartupActivity.SHOW_CREATE_ACCOUNT_PARAM, showCreateAccount)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    )
    finish()
}
