/*
 * Holds the Stripe public key and client ID, read from "public_key" and "client_id".
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class StripeKeysData(
    @SerializedName("public_key")
    val publicKey: String,
    @SerializedName("client_id")
    val clientId: String
)
