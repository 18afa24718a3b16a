/*
 * Adapts the activity's shareLink into a function value, so a ShareAction can be passed wherever a
 * (ShareAction) -> Unit is expected.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.detail

import net.fenvidor.c4p.common.ShareAction

internal class FundraiserDetailShareLinkFunction(private val activity: FundraiserDetailActivity) : (ShareAction) -> Unit {

    override fun invoke(shareAction: ShareAction) {
        activity.shareLink(shareAction)
    }
}
