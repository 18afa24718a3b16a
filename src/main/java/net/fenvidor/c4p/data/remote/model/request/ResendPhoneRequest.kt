/*
 * Gson body whose only field is a "purpose" string, the same shape as ResendEmailRequest.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class ResendPhoneRequest(@SerializedName("purpose") val purpose: String)
