/*
 * Holds one fundraiser log entry that Gson reads from JSON, each property bound to its snake_case
 * key through SerializedName.
 */
package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.response.CommentBlamableInfo

/**
 * Only files is nullable; the timestamps stay raw strings, and blamable_info reuses
 * CommentBlamableInfo.
 */
data class FundraiserLog(
    @SerializedName("id")
    val id: String,

    @SerializedName("content")
    val content: String,

    @SerializedName("object_id")
    val object_id: String,

    @SerializedName("object_type")
    val object_type: String,

    @SerializedName("enabled")
    val enabled: Boolean,

    @SerializedName("files")
    val files: List<String>?,

    @SerializedName("created_at")
    val created_at: String,

    @SerializedName("updated_at")
    val updated_at: String,

    @SerializedName("blamable_info")
    val blamable_info: CommentBlamableInfo
)
