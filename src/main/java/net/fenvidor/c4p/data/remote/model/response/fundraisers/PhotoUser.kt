package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

/**
 * A user's photo: the file id and its full URL.
 */
data class PhotoUser(
    @SerializedName("id")
    val id: String?,
    @SerializedName("url")
    val url: String?
)
