/*
 * Gson response whose data maps string keys to boolean flags, or is null.
 */
package net.fenvidor.c4p.data.remote.model.response.favorites

import com.google.gson.annotations.SerializedName

data class FavoritesUnmarkResponse(
        @SerializedName("data")
        val data: HashMap<String,Boolean>?
)
