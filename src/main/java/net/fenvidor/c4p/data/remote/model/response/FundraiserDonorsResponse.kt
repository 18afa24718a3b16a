/*
 * Carries an optional donor page under data, alongside BaseResponse fields.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class FundraiserDonorsResponse(
        @SerializedName("data")
        var data: FundraiserDonors?
) : BaseResponse()
