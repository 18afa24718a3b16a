/*
 * Wraps a nullable list of Setting items under "data"; unlike most models here it does not extend
 * BaseResponse.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class SettingResponse(
    @SerializedName("data")
    val `data`: List<Setting>?
)
