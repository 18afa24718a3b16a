package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.response.fundraisers.PhotoUser

/**
 * The signed-in user (public/me) or a user found by search. Gson leaves absent keys null, and the
 * two verified flags false.
 */
data class Profile(
    @SerializedName("id")
    val id: String?,
    @SerializedName("username")
    val username: String?,
    @SerializedName("email")
    val email: String?,
    @SerializedName("phone_number")
    val phoneNumber: String?,
    @SerializedName("first_name")
    val firstName: String?,
    @SerializedName("last_name")
    val lastName: String?,
    @SerializedName("zip_code")
    val zipCode: String?,
    @SerializedName("ref_code")
    val refCode: String?,
    @SerializedName("ref_by")
    val refBy: Any?,
    @SerializedName("country")
    val country: String?,
    @SerializedName("state")
    val state: String?,
    @SerializedName("city")
    val city: String?,
    @SerializedName("billing_address")
    val billingAddress: String?,
    @SerializedName("birthday")
    val birthday: String?,
    @SerializedName("gender")
    val gender: String?,
    @SerializedName("photo")
    val photo: PhotoUser?,
    @SerializedName("email_verified")
    val email_verified: Boolean,
    @SerializedName("phone_number_verified")
    val phone_number_verified: Boolean,
    @SerializedName("number_participant")
    val numberParticipant: Int?
) {
    /**
     * "first last", or whichever of the two is set; "" when neither is.
     */
    val fullName: String
        get() = listOfNotNull(firstName, lastName).joinToString(" ")
}
