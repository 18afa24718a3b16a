/*
 * Carries a boolean result under data, plus BaseResponse fields.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

class JoinFundraiserResponse(
        @SerializedName("data")
        val data: Boolean
): BaseResponse()
