/*
 * Describes one coupon as Gson reads it from JSON. It nests the full Deal and a Business.Location
 * beside the redemption flags, the claimed points and the timestamps. Every field is declared
 * non-null, and the dates stay raw strings that callers must parse themselves.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName
import net.fenvidor.c4p.data.remote.model.response.businesses.Business
import net.fenvidor.c4p.data.remote.model.response.deals.Deal

/**
 * claimed_points is a Double, so fractional point values from the server are kept rather than
 * truncated.
 */
data class CouponData(
    @SerializedName("id")
    val `id`: String,
    @SerializedName("redeemed")
    val redeemed: Boolean,
    @SerializedName("redeemable")
    val redeemable: Boolean,
    @SerializedName("deal")
    val deal: Deal,
    @SerializedName("code")
    val code: String,
    @SerializedName("business_location")
    val business_location: Business.Location,
    @SerializedName("claimed_points")
    val claimed_points: Double,
    @SerializedName("claimed_at")
    val claimed_at: String,
    @SerializedName("expired_at")
    val expired_at: String,
    @SerializedName("favorited")
    val favorited: Boolean,
    @SerializedName("created_at")
    val created_at: String,
    @SerializedName("updated_at")
    val updated_at: String
)
