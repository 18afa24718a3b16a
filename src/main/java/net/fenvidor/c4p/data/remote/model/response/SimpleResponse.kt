/*
 * Untyped payload extending BaseResponse; lacking @SerializedName, Gson's default naming reads the
 * "data" key.
 */
package net.fenvidor.c4p.data.remote.model.response

data class SimpleResponse(
    val `data`: Any?
) : BaseResponse()
