/*
 * Gson maps the contact details that a Business holds under "contact_info" into this class.
 */
package net.fenvidor.c4p.data.remote.model.response.business

import com.google.gson.annotations.SerializedName

data class ContactInfo(
    val id: String,
    val name: String,
    val email: String,
    @SerializedName("phone_number") val phoneNumber: String,
    val address: String,
)
