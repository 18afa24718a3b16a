package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

/** One field of PATCH public/me. */
data class BillingAddressRequest(@SerializedName("billing_address") val billingAddress: String?)
