/*
 * Gson maps one comment object into this model and nests the fundraiser and blamable_info objects
 * through their own types.
 */
package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.response.CommentBlamableInfo
import net.fenvidor.c4p.data.remote.model.response.FundraiserDataComment

data class FundraiserComment (
	@SerializedName("id") val id: String,
	@SerializedName("comment") val comment: String,
	@SerializedName("fundraiser") val fundraiser: FundraiserDataComment,
	@SerializedName("type") val type: String,
	@SerializedName("enabled") val enabled: Boolean,
	@SerializedName("target_id") val target_id: String,
	@SerializedName("files") val files: List<String>?,
	@SerializedName("created_at") val created_at: String,
	@SerializedName("updated_at") val updated_at: String,
	@SerializedName("blamable_info") val blamable_info: CommentBlamableInfo
)
