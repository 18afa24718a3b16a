/*
 * Gson model of a link: nullable href and method strings.
 */
package net.fenvidor.c4p.data.remote.model.response.deals

import com.google.gson.annotations.SerializedName

data class Self(
    @SerializedName("href") val href: String?,
    @SerializedName("method") val method: String?
)
