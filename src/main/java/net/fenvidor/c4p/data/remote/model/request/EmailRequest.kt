/*
 * Request body for one e-mail; toLowerCase gives back a lowercased copy and leaves this one as it
 * is.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

/** The new e-mail of PATCH public/me/email. */
data class EmailRequest(@SerializedName("email") val email: String) {
    fun toLowerCase(): EmailRequest = copy(email = email.toLowerCase())
}
