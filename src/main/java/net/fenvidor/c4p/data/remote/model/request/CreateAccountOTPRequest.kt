package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

/** The code sent by SMS to verify a new account's phone number. */
data class CreateAccountOTPRequest(@SerializedName("otp") val otp: String)
