/*
 * Groups three optional nested objects, Ref, Fundraiser and Donor, which Gson reads from the
 * matching JSON keys.
 */
package net.fenvidor.c4p.data.remote.model.response.point

import com.google.gson.annotations.SerializedName

data class EarnInfor(
    @SerializedName("ref")
    val ref: Ref?,
    @SerializedName("fundraiser")
    val fundraiser: Fundraiser?,
    @SerializedName("donor")
    val donor: Donor?
)
