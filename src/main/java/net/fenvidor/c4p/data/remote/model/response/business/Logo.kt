/*
 * Logo metadata whose url may be null; Gson maps the snake_case timestamp keys.
 */
package net.fenvidor.c4p.data.remote.model.response.business

import com.google.gson.annotations.SerializedName

data class Logo(
    val id: String,
    val url: String?,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("updated_at")
    val updatedAt: String
)
