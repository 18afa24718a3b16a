package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

/**
 * The participant a referral code belongs to.
 */
data class RefCodeData(
    @SerializedName("id")
    val id: String?,
    @SerializedName("enabled")
    val enabled: Boolean?
)
