/*
 * Represents one deal as read from JSON by Gson, with each constructor field bound to a snake_case
 * key through @SerializedName. Nearly all fields are nullable, so a missing key still parses,
 * while blamable_info is declared non-null. The companion's frequency function turns a frequency
 * code into readable text using the app's string resources.
 */
package net.fenvidor.c4p.data.remote.model.response.deals

import android.content.Context

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.R
import net.fenvidor.c4p.data.remote.model.response.ClaimData
import net.fenvidor.c4p.data.remote.model.response.CommentBlamableInfo
import net.fenvidor.c4p.data.remote.model.response.businesses.Business
import net.fenvidor.c4p.data.remote.model.response.category.Category

data class Deal(
    @SerializedName("ads_links") val adsLinks: List<Any>?,
    @SerializedName("business") var business: Business?,
    @SerializedName("canceled_date") val canceledDate: String?,
    @SerializedName("categories") val categories: List<Category>?,
    @SerializedName("claim_point_amount") val claimPointAmount: Int?,
    @SerializedName("coupon_prefix") val couponPrefix: Any?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("enabled") val enabled: Boolean?,
    @SerializedName("end_date") val endDate: String?,
    @SerializedName("estimated_saving_amount") val estimatedSavingAmount: Double?,
    @SerializedName("frequency") val frequency: String?,
    @SerializedName("id") val id: String?,
    @SerializedName("images") val images: List<String>?,
    @SerializedName("max_coupon") val maxCoupon: Any?,
    @SerializedName("min_purchase_amount") val minPurchaseAmount: Double?,
    @SerializedName("name") val name: String?,
    @SerializedName("original_status") val originalStatus: String?,
    @SerializedName("promotion_code") val promotionCode: Any?,
    @SerializedName("redeem_conditions") val redeemConditions: String?,
    @SerializedName("save_amount") val saveAmount: Double?,
    @SerializedName("start_date") val startDate: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("sub_categories") val subCategories: List<Category>?,
    @SerializedName("total_claimed") val totalClaimed: Int?,
    @SerializedName("updated_at") val updatedAt: String?,
    @SerializedName("youtube") val youtube: List<Any>?,
    @SerializedName("blamable_info") val blamable_info: CommentBlamableInfo
) {
    // Declared in the class body, so unlike the constructor fields it is left out of the generated
    // equals, hashCode, toString and copy.
    var fullImageUrl: String? = null

    // Mutable and outside the constructor like fullImageUrl, so two deals that differ only in
    // claimData still compare equal.
    var claimData: ClaimData? = null

    companion object {
        fun frequency(context: Context, frequency: String): String {
            // Known codes map to fixed resource strings. Any other code falls to the else branch:
            // "2_WEEK" has its underscores replaced and is lowercased to "2 week", then gets an
            // "s" appended, giving the once_every text followed by "2 weeks".
            return when (frequency) {
                "ONCE" -> context.getString(R.string.once)
                "1_DAY" -> context.getString(R.string.daily)
                "1_WEEK" -> context.getString(R.string.weekly)
                "1_MONTH" -> context.getString(R.string.monthly)
                "1_YEAR" -> context.getString(R.string.annually)
                else -> {
                    "${context.getString(R.string.once_every)} ${
                        frequency.replace("_", " ").toLowerCase()
                    }s"
                }
            }
        }
    }
}
