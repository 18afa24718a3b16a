/*
 * Gson body holding a single non-null phone number under the "phone_number" key.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class PhoneRequest(@SerializedName("phone_number") val phone_number: String)
