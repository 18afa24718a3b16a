/*
 * Gson model of an image record: an id, an optional url, and created and updated timestamps kept
 * as strings.
 */
package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

data class CapImageFundraiser(
        @SerializedName("id") val id: String,
        @SerializedName("url") val url: String?,
        @SerializedName("created_at") val created_at: String?,
        @SerializedName("updated_at") val updated_at: String?
)
