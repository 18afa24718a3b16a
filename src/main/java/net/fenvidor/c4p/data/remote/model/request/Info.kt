/*
 * Gson maps five nullable fields from snake_case keys such as charges_enabled and
 * default_currency, and any key missing from the JSON leaves its property null.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class Info(
    @SerializedName("charges_enabled")
    val chargesEnabled: Boolean?,
    @SerializedName("country")
    val country: String?,
    @SerializedName("default_currency")
    val defaultCurrency: String?,
    @SerializedName("email")
    val email: String?,
    @SerializedName("type")
    val type: String?
)
