/*
 * Response whose data key holds ListDonateData; it extends BaseResponse.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class DonateResponse(
    @SerializedName("data") val data: ListDonateData?
    ) : BaseResponse()
