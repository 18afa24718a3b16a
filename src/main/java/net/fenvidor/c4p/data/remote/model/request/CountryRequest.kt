package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

/** One field of PATCH public/me; a key of the COUNTRIES constant. */
data class CountryRequest(@SerializedName("country") val country: String)
