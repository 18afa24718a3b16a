/*
 * Holds one fundraiser record as Gson reads it, each property bound by its @SerializedName key to
 * a nullable field, so an absent or null key leaves the field null rather than failing the parse.
 * Dates stay raw strings, and List<Any> elements arrive as Gson's generic maps, strings, numbers
 * or booleans.
 */
package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

/**
 * Unlike the snake_case keys, raisedAmount is read from the camelCase key "raisedAmount".
 * donationGoal and viewCount are Int, so a fractional JSON number there makes Gson throw, whereas
 * raisedAmount as Double accepts either form.
 */
data class Data(
    @SerializedName("address")
    val address: String?,
    @SerializedName("cap_image")
    val capImage: CapImage?,
    @SerializedName("changeable_status")
    val changeableStatus: List<Any>?,
    @SerializedName("city")
    val city: String?,
    @SerializedName("created_at")
    val createdAt: String?,
    @SerializedName("description")
    val description: String?,
    @SerializedName("donation_goal")
    val donationGoal: Int?,
    @SerializedName("donation_recurring_every")
    val donationRecurringEvery: String?,
    @SerializedName("donations")
    val donations: List<Any>?,
    @SerializedName("expired_date")
    val expiredDate: String?,
    @SerializedName("id")
    val id: String?,
    @SerializedName("images")
    val images: List<String>?,
    @SerializedName("manager")
    val manager: Manager?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("original_status")
    val originalStatus: String?,
    @SerializedName("participants")
    val participants: List<Any>?,
    @SerializedName("published_date")
    val publishedDate: String?,
    @SerializedName("raisedAmount")
    val raisedAmount: Double?,
    @SerializedName("start_date")
    val startDate: String?,
    @SerializedName("state")
    val state: String?,
    @SerializedName("status")
    val status: String?,
    @SerializedName("tax_deductible")
    val taxDeductible: Boolean?,
    @SerializedName("type")
    val type: String?,
    @SerializedName("updated_at")
    val updatedAt: String?,
    @SerializedName("view_count")
    val viewCount: Int?,
    @SerializedName("youtube")
    val youtube: List<String>?,
    @SerializedName("zip_code")
    val zipCode: String?
)
