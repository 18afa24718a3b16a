/*
 * Gson model wrapping an optional self link from a response.
 */
package net.fenvidor.c4p.data.remote.model.response.deals

import com.google.gson.annotations.SerializedName

data class Links(
    @SerializedName("self") val self: Self?
)
