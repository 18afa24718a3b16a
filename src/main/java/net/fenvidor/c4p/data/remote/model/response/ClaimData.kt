/*
 * One claim entry, with its claimable flag, claim time, next claimable time as strings, and a list
 * of reasons.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class ClaimData(
	@SerializedName("id") val id: String,
	@SerializedName("claimable") val claimable: Boolean?,
	@SerializedName("claimed_at") val claimed_at: String?,
	@SerializedName("claimable_again_at") val claimable_again_at: String?,
	@SerializedName("reasons") val reasons: List<String>
)
