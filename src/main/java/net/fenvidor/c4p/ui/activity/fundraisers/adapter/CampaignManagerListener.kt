/*
 * Callback that receives the campaign manager whose remove action was tapped.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserCampaignManager

interface CampaignManagerListener {
    fun onClickItem(campaignManager: FundraiserCampaignManager)
}
