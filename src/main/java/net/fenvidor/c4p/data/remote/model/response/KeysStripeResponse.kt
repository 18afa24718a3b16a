/*
 * Carries optional Stripe key data under the key data, plus BaseResponse fields.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class KeysStripeResponse (

         @SerializedName("data")
         val data: StripeKeysData?

): BaseResponse()
