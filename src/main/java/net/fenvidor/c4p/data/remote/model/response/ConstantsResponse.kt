/*
 * Gson model for server constants returned inside a nullable data object.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class ConstantsResponse(
    @SerializedName("data")
    val `data`: Data?
) {
    /**
     * Both fields are nullable, so a key missing from the JSON stays null.
     */
    data class Data(
        @SerializedName("FUNDRAISER_TYPES")
        val FUNDRAISER_TYPES: List<String>?,
        @SerializedName("COUNTRIES")
        val COUNTRIES: Map<String, String>?,

    )
}
