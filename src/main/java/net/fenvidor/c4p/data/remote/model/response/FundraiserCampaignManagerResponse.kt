/*
 * Extends BaseResponse with a nullable CampaignManagerItemList read from the data key.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class FundraiserCampaignManagerResponse (
    @SerializedName ("data") val data: CampaignManagerItemList?
): BaseResponse()
