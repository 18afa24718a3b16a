package net.fenvidor.c4p.common.extension

import android.view.View

import net.fenvidor.c4p.common.ShareAction

/**
 * Handle tap Text button on Join Success popup
 */
internal class JoinSuccessTextClickListener(val shareAction: (ShareAction) -> Unit) : View.OnClickListener {

    /**
     * Reports TEXT to the callback, whichever view was tapped.
     */
    override fun onClick(view: View) {
        shareAction(ShareAction.TEXT)
    }

}
