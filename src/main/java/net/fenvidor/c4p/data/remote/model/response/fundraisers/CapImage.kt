/*
 * Gson model carrying only nullable created_at and updated_at timestamps, kept as raw strings.
 */
package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

data class CapImage(
        @SerializedName("created_at") val createdAt: String?,
        @SerializedName("updated_at") val updatedAt: String?
)
