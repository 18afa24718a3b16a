/*
 * Gson body whose only field, a non-null string, is sent under the "state" key.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class StateRequest(@SerializedName("state") val state: String)
