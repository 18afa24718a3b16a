/*
 * Gson maps an API version reply into this class, with its value read from the "data" key.
 */
package net.fenvidor.c4p.data.remote.model.response.account

import com.google.gson.annotations.SerializedName

data class ApiVersionResponse(
    @SerializedName("data")
    val data: String? = null
)
