/*
 * Gson body carrying a person's first and last name under the snake_case keys "first_name" and
 * "last_name".
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class NameRequest(@SerializedName("first_name") val first_name: String,
                       @SerializedName("last_name") val last_name: String)
