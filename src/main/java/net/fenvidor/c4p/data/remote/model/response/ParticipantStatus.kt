/*
 * Holds one participant's enabled flag, keyed by the JSON "user_id" string.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class ParticipantStatus(
        @SerializedName("user_id") val user_id: String,
        @SerializedName("enabled") val enabled: Boolean
)
