package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

/** The business location where the claimed coupon is to be redeemed. */
data class ClaimDataRequest(@SerializedName("business_location") val business_location: String)
