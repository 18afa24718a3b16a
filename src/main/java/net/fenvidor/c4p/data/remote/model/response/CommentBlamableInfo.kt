/*
 * Wraps the CommentCreateBy author read from the created_by key.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class CommentBlamableInfo(
	@SerializedName("created_by") val created_by: CommentCreateBy
)
