package net.fenvidor.c4p.common.extension

import android.view.View

import net.fenvidor.c4p.common.ShareAction

/**
 * Handle tap Email button on Join Success popup
 */
internal class JoinSuccessEmailClickListener(val shareAction: (ShareAction) -> Unit) : View.OnClickListener {

    /**
     * Reports EMAIL to the callback; the tapped view is ignored.
     */
    override fun onClick(view: View) {
        shareAction(ShareAction.EMAIL)
    }

}
