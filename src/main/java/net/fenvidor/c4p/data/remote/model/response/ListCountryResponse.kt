/*
 * Parses a response whose "data" object maps string keys to string values, or is null.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

import java.util.HashMap

data class ListCountryResponse(
    @SerializedName("data")
    val data: HashMap<String, String>?
): BaseResponse()
