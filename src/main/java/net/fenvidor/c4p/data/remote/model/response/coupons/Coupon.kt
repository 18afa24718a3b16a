/*
 * Gson binds a JSON coupon to this class, with an optional location and deal; only id, redeemable
 * and redeemed are non-null.
 */
package net.fenvidor.c4p.data.remote.model.response.coupons

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.response.deals.Deal

data class Coupon(
	@SerializedName("id")
	val id: String,
	@SerializedName("business_location")
	val businessLocation: BusinessLocation?,
	@SerializedName("claimed_at")
	val claimedAt: String?,
	@SerializedName("claimed_points")
	val claimedPoints: Double?,
	@SerializedName("saved_amount")
	val savedAmount: Double?,
	@SerializedName("code")
	val code: String?,
	@SerializedName("created_at")
	val createdAt: String?,
	@SerializedName("deal")
	val deal: Deal?,
	@SerializedName("expired_at")
	val expiredAt: String?,
	@SerializedName("favorited")
	var favorited: Boolean?,
	@SerializedName("redeemable")
	val redeemable: Boolean,
	@SerializedName("redeemed")
	val redeemed: Boolean,
	@SerializedName("updated_at")
	val updatedAt: String?,
	@SerializedName("logo")
	val logo: String?
) {
	companion object {
		/**
		 * Builds a coupon that carries only its id, with both flags false and every other field
		 * null. For example, create("7") equals any other create("7"), since data class equality
		 * compares every field.
		 */
		fun create(id: String) = Coupon(id, null, null, null, null, null, null, null, null, null, false, false, null, null)
	}
}
