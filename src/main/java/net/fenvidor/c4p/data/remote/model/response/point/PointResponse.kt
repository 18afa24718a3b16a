/*
 * Wraps a Data object under the JSON key data, which is null if absent.
 */
package net.fenvidor.c4p.data.remote.model.response.point

import com.google.gson.annotations.SerializedName

data class PointResponse(
        @SerializedName("data")
        val data: Data?
)
