/*
 * Carries one non-null string that Gson writes under the new_pass key.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class ForgotPasswordNewPassRequest(
    @SerializedName("new_pass")
    val new_pass: String
)
