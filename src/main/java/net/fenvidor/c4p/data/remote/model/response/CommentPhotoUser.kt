/*
 * Gson-parsed user record: a nullable id plus created_at and updated_at timestamps kept as raw
 * strings.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class CommentPhotoUser(
    @SerializedName("id")
    val `id`: String?,
    @SerializedName("created_at")
    val created_at: String,
    @SerializedName("updated_at")
    val updated_at: String
)
