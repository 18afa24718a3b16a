/*
 * Wraps optional fundraiser state under data; unlike the sibling responses, it does not extend
 * BaseResponse.
 */
package net.fenvidor.c4p.data.remote.model.response

data class FundraiserStateResponse(
        val data: FundraiserState?
)
