/*
 * Describes a donation participant as Gson deserializes it, with snake_case JSON keys mapped one
 * to one onto same-named properties.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

/**
 * All eight properties are nullable, so absent keys leave null.
 */
data class DonateParticipant(
    @SerializedName("id") val id: String?,
    @SerializedName("username") val username: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("first_name") val first_name: String?,
    @SerializedName("last_name") val last_name: String?,
    @SerializedName("ref_code") val ref_code: String?,

    @SerializedName("created_at") val created_at: String?,
    @SerializedName("updated_at") val updated_at: String?,

    )
