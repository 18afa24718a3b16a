/*
 * Gson model of a participant's user, with nullable names, username, referral code and photo; id
 * is the only field typed non-null.
 */
package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

/**
 * The user behind a participant row; ref_code is the code donors give for this participant.
 */
data class UserParticipantFundraiser(
    @SerializedName("id")
    val id: String,
    @SerializedName("first_name")
    val first_name: String?,
    @SerializedName("last_name")
    val last_name: String?,
    @SerializedName("username")
    val username: String?,
    @SerializedName("ref_code")
    val ref_code: String?,
    @SerializedName("photo")
    val photo: PhotoUser?
) {
    /**
     * Joins only the non-null names with one space, so a single name comes back without a stray
     * space.
     */
    val fullName: String
        get() = listOfNotNull(first_name, last_name).joinToString(" ")
}
