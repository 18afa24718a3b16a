/*
 * Gson body holding a single photo value, as a string, under the "photo" key.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class PhotoRequest(@SerializedName("photo") val photo: String)
