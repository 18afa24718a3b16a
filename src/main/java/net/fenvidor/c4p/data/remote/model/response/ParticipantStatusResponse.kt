/*
 * Parses the "data" payload into ParticipantStatusRequest, so this response reuses the request
 * model.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.request.ParticipantStatusRequest

data class ParticipantStatusResponse(
    @SerializedName("data") val data: ParticipantStatusRequest
): BaseResponse()
