package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

/** One field of PATCH public/me. */
data class CityRequest(@SerializedName("city") val city: String)
