package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

/** The code Stripe Connect hands back after the user authorises the account. */
data class ConnectStripeRequest(@SerializedName("code") val code: String)
