/*
 * Gson response adding a nullable boolean data flag to the fields inherited from BaseResponse.
 */
package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.response.BaseResponse

data class CreateAccountResendEmailResponse(
        @SerializedName("data") val data: Boolean?
) : BaseResponse()
