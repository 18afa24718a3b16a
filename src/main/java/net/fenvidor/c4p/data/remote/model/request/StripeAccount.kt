/*
 * Gson model in which the three strings and info are nullable, so absent or null JSON keys read as
 * null, while enabled is a plain Boolean.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

/**
 * Only email is a var, so it is the one field that can be changed after parsing.
 */
data class StripeAccount (
    @SerializedName("email") var email: String?,
    @SerializedName("id") val id: String?,
    @SerializedName("info") val info: Info?,
    @SerializedName("stripe_id") val stripe_id: String?,
    @SerializedName("enabled") val enabled: Boolean
)
