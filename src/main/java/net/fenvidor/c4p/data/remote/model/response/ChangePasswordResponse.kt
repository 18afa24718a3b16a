/*
 * Password change reply, with a Profile under data and error messages nested under error.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class ChangePasswordResponse(
	@SerializedName("data") val data: Profile?,
	@SerializedName("error") val error: Messages?
) {
	data class Messages(
		@SerializedName("messages") val messages: List<String>?,
	)
}
