/*
 * Gson body whose only field is a non-null string sent under the "purpose" key.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class ResendEmailRequest(@SerializedName("purpose") val purpose: String)
