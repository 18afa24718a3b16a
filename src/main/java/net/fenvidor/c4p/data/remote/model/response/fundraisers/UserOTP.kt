package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

/**
 * The new account's username: its lowercased e-mail, or its phone number.
 */
data class UserOTP(
    @SerializedName("username")
    val username: String?
)
