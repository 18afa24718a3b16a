/*
 * Comment author parsed by Gson, with a fullName built from the optional first and last names.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class CommentCreateBy(
	@SerializedName("id") val id: String,
	@SerializedName("username") val username: String,
	@SerializedName("first_name") val first_name: String?,
	@SerializedName("last_name") val last_name: String?,
	@SerializedName("roles") val roles: List<String>,
	@SerializedName("photo") val photo: CommentPhotoUser?,
) {
	/**
	 * Both names give "Ana Lee", only one gives that name alone, and neither gives an empty
	 * string.
	 */
	val fullName: String get() {
		return if(first_name != null && last_name != null) {
			first_name+" "+last_name
		} else if(first_name == null && last_name != null) {
			last_name
		} else if(last_name == null && first_name != null) {
			first_name
		} else {
			""
		}
	}
}
