/*
 * Extends BaseResponse with one nullable FundraiserComment, imported from the fundraisers package
 * and read from the data key.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserComment

data class FundraiserCommentResponse (
    @SerializedName ("data") val data: FundraiserComment?
): BaseResponse()
