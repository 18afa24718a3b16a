/*
 * Gson model for an account-creation reply holding a Profile, token, refresh_token, a UserOTP and
 * a nested error tree; every top-level field is nullable, so any may be absent.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName
import net.fenvidor.c4p.data.remote.model.response.fundraisers.UserOTP

data class CreateAccountResponse(
    @SerializedName("data")
    val data: Profile?,
    @SerializedName("token")
    val token: String?,
    @SerializedName("refresh_token")
    val refresh_token: String?,
    @SerializedName("user")
    val user: UserOTP?,
    @SerializedName("error")
    val error: Errors?
) {
    data class Errors(
        @SerializedName("field_errors")
        val field_errors: Fielderrors?
    ) {
        /**
         * The JSON key phone_number maps to the Kotlin property phoneNumber; email keeps its name.
         */
        data class Fielderrors(
            @SerializedName("email")
            val email: Messages?,
            @SerializedName("phone_number")
            val phoneNumber: Messages?
        ) {
            /**
             * A field may carry several messages, and both the list and each entry may be null.
             */
            data class Messages(
                @SerializedName("messages")
                val messages: List<String?>?
            )
        }
    }
}
