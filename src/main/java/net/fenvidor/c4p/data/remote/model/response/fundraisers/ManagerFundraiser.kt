package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

/**
 * The user who manages a fundraiser.
 */
data class ManagerFundraiser(
    @SerializedName("id")
    val id: String?,
    @SerializedName("first_name")
    val first_name: String?,
    @SerializedName("last_name")
    val last_name: String?,
    @SerializedName("photo")
    val photo: PhotoUser?
)
