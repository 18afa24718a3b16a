/*
 * Gson writes one zip_code string here, so the JSON is the same shape as ZipCodeRequest's.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class ZipcodeUpdateRequest (
    @SerializedName("zip_code")
    val zip_code: String
)
