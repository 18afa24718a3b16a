/*
 * Gson maps a business record from the API into this class. Fields without @SerializedName bind to
 * JSON keys spelled like the Kotlin property, and snake_case keys are mapped explicitly. Logo,
 * Location, Category and ContactInfo objects nest inside it, so one payload deserializes into the
 * whole tree.
 */
package net.fenvidor.c4p.data.remote.model.response.business

import com.google.gson.annotations.SerializedName
import net.fenvidor.c4p.data.remote.model.response.category.Category

data class Business(
    val id: String,
    val name: String,
    @SerializedName("phone_number") val phoneNumber: String,
    val address: String,
    val website: String?,
    @SerializedName("facebook_page") val facebookPage: String,
    @SerializedName("review_pages") val reviewPages: List<String>,
    @SerializedName("original_status") val originalStatus: String,
    val enabled: Boolean,
    val logo: Logo?,
    @SerializedName("flat_fee") val flatFee: Double,
    val locations: List<Location>,
    val images: List<String>,
    @SerializedName("mailing_address") val mailingAddress: String,
    val categories: List<Category>,
    @SerializedName("sub_categories") val subCategories: List<Category>,
    val status: String,
    @SerializedName("contact_info") val contactInfo: ContactInfo,
)
