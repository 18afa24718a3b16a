/*
 * Gson body that pairs one fundraiser id with a list of ParticipantStatus entries, written under
 * the keys "fundraiser_id" and "items".
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName
import net.fenvidor.c4p.data.remote.model.response.BaseResponse
import net.fenvidor.c4p.data.remote.model.response.ParticipantStatus

/**
 * Extending BaseResponse means any members BaseResponse declares are part of this object too.
 */
data class ParticipantStatusRequest(@SerializedName("fundraiser_id") val fundraiser_id: String,
                                    @SerializedName("items") val items: List<ParticipantStatus>):BaseResponse()
