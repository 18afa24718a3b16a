package net.fenvidor.c4p.common.extension

import android.view.View

import net.fenvidor.c4p.common.ShareAction

/**
 * Handle tap Facebook button on Join Success popup
 */
internal class JoinSuccessFacebookClickListener(val shareAction: (ShareAction) -> Unit) : View.OnClickListener {

    /**
     * Reports FACEBOOK to the callback; the callback decides how sharing happens.
     */
    override fun onClick(view: View) {
        shareAction(ShareAction.FACEBOOK)
    }

}
