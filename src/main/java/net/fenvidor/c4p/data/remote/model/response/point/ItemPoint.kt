/*
 * Holds one points entry that Gson builds from the JSON keys named in the SerializedName
 * annotations.
 */
package net.fenvidor.c4p.data.remote.model.response.point

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so any key missing from the JSON leaves null.
 */
data class ItemPoint(
        @SerializedName("earn_info")
        val earnInfo: EarnInfor?,
        @SerializedName("amount")
        val amount: Double?,
        @SerializedName("created_at")
        val createdAt: String?,
        @SerializedName("earn_type")
        val earnType: String?,
        @SerializedName("id")
        val id: String?
)
