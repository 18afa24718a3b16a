/*
 * On click, passes ShareAction.COPY_CODE to the supplied share callback and leaves the dialog
 * open.
 */
package net.fenvidor.c4p.common.extension

import android.view.View
import net.fenvidor.c4p.common.ShareAction

internal class JoinSuccessCopyCodeClick(
    private val shareAction: (action: ShareAction) -> Unit
) : View.OnClickListener {
    override fun onClick(view: View?) {
        shareAction(ShareAction.COPY_CODE)
    }
}
