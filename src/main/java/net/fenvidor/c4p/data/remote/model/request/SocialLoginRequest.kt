/*
 * Gson body that sends a provider name and its token together with a device id and device token,
 * all four as non-null strings.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class SocialLoginRequest(@SerializedName("provider") val provider: String,
                              @SerializedName("token") val token: String,
                              @SerializedName("device_id") val device_id: String,
                              @SerializedName("device_token") val device_token: String)
