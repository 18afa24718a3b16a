package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

/** One field of PATCH public/me; yyyy-MM-dd. */
data class BirthdayRequest(@SerializedName("birthday") val birthday: String)
