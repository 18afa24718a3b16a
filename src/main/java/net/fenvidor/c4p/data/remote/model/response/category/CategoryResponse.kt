/*
 * Gson reads the JSON "data" array into CategoryData objects from the business package.
 */
package net.fenvidor.c4p.data.remote.model.response.category

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.response.business.CategoryData

data class CategoryResponse(
	@SerializedName("data")
	val data: List<CategoryData>
)
