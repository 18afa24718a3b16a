package net.fenvidor.c4p.common.extension

import android.view.View

/**
 * Handle tap Close/OK button on No network error dialog
 */
internal class NoNetworkErrorClickListener(val closeWhenTapOK: () -> Boolean) : View.OnClickListener {

    override fun onClick(view: View) {
        // The predicate is checked on every tap; false leaves the error shown.
        if (closeWhenTapOK()) {
            DialogUtil.hideNoNetworkError()
        }
    }

}
