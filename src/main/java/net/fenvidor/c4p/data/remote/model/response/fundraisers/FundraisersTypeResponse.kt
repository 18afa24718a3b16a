/*
 * Wraps a non-null list of fundraiser type names under the data key.
 */
package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

data class FundraisersTypeResponse(
    @SerializedName("data")
    val data: List<String>
)
