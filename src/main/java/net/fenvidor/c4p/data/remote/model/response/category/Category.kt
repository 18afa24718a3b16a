/*
 * Gson maps a JSON category object onto this class by its serialized names; every field is
 * nullable, so absent keys stay null.
 */
package net.fenvidor.c4p.data.remote.model.response.category

import com.google.gson.annotations.SerializedName

data class Category(
	@SerializedName("created_at")
	val createdAt: String?,
	@SerializedName("enabled")
	val enabled: Boolean?,
	@SerializedName("id")
	val id: String?,
	@SerializedName("name")
	val name: String?,
	@SerializedName("type")
	val type: String?,
	@SerializedName("updated_at")
	val updatedAt: String?
)
