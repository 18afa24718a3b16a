package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

/**
 * The current password and the new one, sent together.
 */
data class ChangePasswordRequest(
    @SerializedName("old_pass")
    val old_pass: String,
    @SerializedName("new_pass")
    val new_pass: String
)
