/*
 * Extends BaseResponse with a nullable CommentItemList read from the data key.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class FundraiserCommentsResponse (
    @SerializedName ("data") val data: CommentItemList?
): BaseResponse()
