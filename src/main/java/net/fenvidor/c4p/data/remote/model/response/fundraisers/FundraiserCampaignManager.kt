/*
 * Gson fills this model from a JSON object with snake_case keys, and fullName then joins the name
 * parts each time it is read.
 */
package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

data class FundraiserCampaignManager (
	@SerializedName("id") val id: String,
	@SerializedName("email") val email: String?,
	@SerializedName("first_name") val first_name: String?,
	@SerializedName("last_name") val last_name: String?,
	@SerializedName("phone_number") val phone_number: String?,
	@SerializedName("ref_code") val ref_code: String,
	@SerializedName("photo") val photo: PhotoUser?
) {
	val fullName: String
		get() = when {
			// Both present gives "Ann Lee"; only one present gives that part alone with no space;
			// both null gives "". An empty first name still yields " Lee".
			first_name != null && last_name != null -> "$first_name $last_name"
			first_name == null && last_name != null -> last_name
			last_name == null && first_name != null -> first_name
			else -> ""
		}
}
