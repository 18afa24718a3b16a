package net.fenvidor.c4p.common.extension

import android.view.View

import net.fenvidor.c4p.common.ShareAction

/**
 * Handle tap Twitter button on Join Success popup
 */
internal class JoinSuccessTwitterClickListener(val shareAction: (ShareAction) -> Unit) : View.OnClickListener {

    /**
     * Reports TWITTER to the callback; the sharing itself is left to it.
     */
    override fun onClick(view: View) {
        shareAction(ShareAction.TWITTER)
    }

}
