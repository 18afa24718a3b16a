/*
 * Request body that wraps one zip code, which Gson sends under the key zip_code.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class ZipCodeRequest (
    @SerializedName("zip_code")
    val zipCode: String
)
