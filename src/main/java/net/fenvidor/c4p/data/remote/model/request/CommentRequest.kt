package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

/**
 * A new comment on a fundraiser; files are ids of images uploaded before.
 */
data class CommentRequest(
    @SerializedName("comment")
    val comment: String,
    @SerializedName("fundraiser")
    val fundraiser: String,
    @SerializedName("files")
    val files: List<String>?
)
