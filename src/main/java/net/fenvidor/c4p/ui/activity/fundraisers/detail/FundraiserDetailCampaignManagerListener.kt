/*
 * Implements the campaign-manager item listener with an onClickItem that receives the tapped
 * FundraiserCampaignManager and performs no action.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.detail

import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserCampaignManager
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CampaignManagerListener

internal class FundraiserDetailCampaignManagerListener : CampaignManagerListener {

    override fun onClickItem(campaignManager: FundraiserCampaignManager) {
    }
}
