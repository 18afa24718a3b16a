/*
 * Response holding FundraiserDonations under data, declared var so callers can replace it.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class DonationsResponse(
    @SerializedName("data") var data: FundraiserDonations?
) : BaseResponse()
