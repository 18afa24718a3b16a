/*
 * Holds per-field validation messages parsed by Gson from an error body, with each property filled
 * from the JSON key named in its @SerializedName. A nullable property stays null when its key is
 * absent, so only fields that failed carry a MessageError.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class FieldErrors (
    @SerializedName ("description") val description: MessageError,
    @SerializedName ("comment") val comment: MessageError,
    @SerializedName ("fundraiser") val fundraiser: MessageError,
    @SerializedName ("username") val username: MessageError?,
    @SerializedName ("password") val password: MessageError?,
    @SerializedName ("owner") val owner: MessageError?,
    @SerializedName ("deal") val deal: MessageError?,
    @SerializedName ("code") val code: MessageError?,
    @SerializedName ("business_location") val business_location: MessageError?,
    @SerializedName ("email") val email: MessageError?,
    @SerializedName ("phone_number") val phone_number: MessageError?,
    @SerializedName ("participant") val participant: MessageError?,
    @SerializedName ("start_date") val start_date: MessageError?,
    @SerializedName ("expired_date") val expired_date: MessageError?
)
