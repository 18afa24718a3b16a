/*
 * Gson puts the JSON id into items and the nullable name into name.
 */
package net.fenvidor.c4p.data.remote.model.response.point

import com.google.gson.annotations.SerializedName

data class Ref(
        @SerializedName("id")
        val items: String,
        @SerializedName("name")
        val name: String?
)
