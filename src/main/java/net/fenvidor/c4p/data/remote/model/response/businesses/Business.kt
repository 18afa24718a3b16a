/*
 * Models one business from a Gson-parsed response, mapping snake_case JSON keys to camelCase
 * properties, with most fields nullable. Its locations list uses the nested Location type rather
 * than the one in the business package. nearestLocation reads each entry's distance to pick one
 * location.
 */
package net.fenvidor.c4p.data.remote.model.response.businesses

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.response.business.Logo
import net.fenvidor.c4p.data.remote.model.response.category.Category

data class Business(
    @SerializedName("address")
    val address: String?,
    @SerializedName("categories")
    val categories: List<Category>?,
    @SerializedName("collect_fee_date")
    val collectFeeDate: Any?,
    @SerializedName("commission_rate")
    val commissionRate: Double?,
    @SerializedName("enabled")
    val enabled: Boolean?,
    @SerializedName("flat_fee")
    val flatFee: Double?,
    @SerializedName("id")
    val id: String,
    @SerializedName("images")
    val images: List<String>,
    @SerializedName("locations")
    val locations: List<Location>,
    @SerializedName("logo")
    val logo: Logo?,
    @SerializedName("mailing_address")
    val mailingAddress: String?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("original_status")
    val originalStatus: String?,
    @SerializedName("phone_number")
    val phoneNumber: String?,
    @SerializedName("status")
    val status: String?,
    @SerializedName("sub_categories")
    val subCategories: List<Category>?,
    @SerializedName("website")
    val website: String?,
    @SerializedName("facebook_page")
    val facebookPage: String?,
    @SerializedName("updated_at")
    val updatedAt: String?
) {
    /**
     * Location entry for one business. distance is the value nearestLocation compares, and any
     * field may be absent.
     */
    data class Location(
        @SerializedName("address")
        val address: String?,
        @SerializedName("coordinate")
        val coordinate: Coordinate?,
        @SerializedName("id")
        val id: String?,
        @SerializedName("name")
        val name: String?,
        @SerializedName("distance")
        val distance: Double?
    )

    /**
     * Nested coordinate with nullable lat and lng, kept apart from the business package's
     * Coordinate.
     */
    data class Coordinate(
        @SerializedName("lat")
        val lat: String?,
        @SerializedName("lng")
        val lng: String?
    )

    val nearestLocation: Location? get() {
        /**
         * A null distance counts as 0.0, so distances 2.5, null and 1.0 return the null one; an
         * empty list gives null.
         */
        return locations.minByOrNull { it.distance ?: 0.0 }

    }
}
