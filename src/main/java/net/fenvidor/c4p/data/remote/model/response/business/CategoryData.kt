/*
 * Gson maps a category node into this class. It nests itself through "sub_categories", so a
 * category tree of any depth comes from one JSON object, and every field except id is nullable.
 */
package net.fenvidor.c4p.data.remote.model.response.business

import com.google.gson.annotations.SerializedName

data class CategoryData(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("enabled") val enabled: Boolean?,
    @SerializedName("fundraiser_type") val fundraiserType: String?,
    @SerializedName("sub_categories") val subCategories: List<CategoryData>?
)
