/*
 * Carries an optional page of log entries under data, plus BaseResponse fields.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class FundraiserLogsResponse(
        @SerializedName("data")
        val data: FundraiserLogItemList?
) : BaseResponse()
