/*
 * Wraps a single email string that Gson writes under the email key.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class ForgotPasswordEmailRequest(
    @SerializedName("email")
    val email: String
){
    /**
     * Returns a copy with the email lowercased and leaves this instance unchanged.
     */
    fun toLowerCase(): ForgotPasswordEmailRequest{
        return this.copy(email = this.email.toLowerCase())
    }
}
