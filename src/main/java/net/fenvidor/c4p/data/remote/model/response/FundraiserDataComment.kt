/*
 * Holds a record's id, name and two timestamps, all kept as raw strings, so callers must parse the
 * times themselves.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class FundraiserDataComment(
    @SerializedName ("id") val id: String,
    @SerializedName ("name") val name: String,
    @SerializedName ("created_at") val created_at: String,
    @SerializedName ("updated_at") val updated_at: String
)
