/*
 * Fundraiser models one fundraiser record read from JSON, with Gson mapping each snake_case key
 * through its SerializedName annotation. Participant and User give the nested participant list its
 * shape. The companion factory builds a placeholder that holds only an id and a fresh statistic
 * object. Two values are derived rather than read from JSON: the mutable statistic, and fullName,
 * which is built from the manager's name parts.
 */
package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName
import java.util.Date
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.remote.model.response.category.Category

/**
 * Only id, donationGoal and averageDonation have non-null types, so code reading any other field
 * must handle null.
 */
data class Fundraiser(

    @SerializedName("id")
    val id: String,

    @SerializedName("created_at")
    val createdAt: String?,

    @SerializedName("description")
    val description: String?,

    @SerializedName("donation_goal")
    val donationGoal: Double,

    @SerializedName("average_donation")
    val averageDonation: Double,

    @SerializedName("donation_recurring_every")
    val donationRecurringEvery: String?,

    @SerializedName("enabled")
    val enabled: Boolean?,

    @SerializedName("categories")
    val categories: List<Category>?,

    @SerializedName("images")
    val images: List<String>?,

    @SerializedName("participants")
    val participants: List<Participant>?,

    @SerializedName("expired_date")
    val expiredDate: String?,

    @SerializedName("media_files")
    val mediaFiles: List<String>?,

    @SerializedName("name")
    val name: String?,

    @SerializedName("organization")
    val organization: String?,

    @SerializedName("published_date")
    val publishedDate: String?,

    @SerializedName("status")
    val status: String?,

    @SerializedName("type")
    val type: String?,

    @SerializedName("updated_at")
    val updatedAt: String?,

    @SerializedName("view_count")
    val viewCount: Int?,

    @SerializedName("manager")
    val manager: ManagerFundraiser?,

    @SerializedName("cap_image")
    val capImage: CapImageFundraiser?,

    @SerializedName("address")
    val address: String?,

    @SerializedName("our_story")
    val ourStory: String?,

    @SerializedName("youtube")
    val youtube: List<String>?,

    @SerializedName("city")
    val city: String?,

    @SerializedName("state")
    val state: String?,

    @SerializedName("area_served")
    val areaServed: String?,

    @SerializedName("start_date")
    val startDate: String?,

    @SerializedName("school_name")
    val schoolName: String?,

    @SerializedName("school_district")
    val schoolDistrict: String?,

    @SerializedName("group_name")
    val groupName: String?,

    @SerializedName("tax_deductible")
    val taxDeductible: Boolean?,

    @SerializedName("zip_code")
    val zipCode: String?,

    @SerializedName("employer_identifier_number")
    val employerId: String?,

    @SerializedName("is_stripe_connected")
    val isStripeConnected: Boolean?,

    @SerializedName("raised_amount")
    val raisedAmount: Double?,

    @SerializedName("fundraiser_message_sharing")
    val fundraiser_message_sharing: String?,

    @SerializedName("website")
    val website: String?,

    @SerializedName("facebook_page")
    val facebook_page: String?

) {

    // Each participant entry is an object that wraps its user under the "user" key, not a bare
    // user record.
    data class Participant(
            @SerializedName("user")
            val user: User
    )

    // Every field here is nullable, so a participant's user may lack any of its names or its id.
    data class User(
            @SerializedName("first_name")
            val firstName: String?,

            @SerializedName("id")
            val id: String?,

            @SerializedName("last_name")
            val lastName: String?,

            @SerializedName("username")
            val username: String?
    )

    companion object {
        /**
         * The arguments are positional, so adding, removing or reordering constructor parameters
         * shifts which field receives each value; the list must follow the constructor order.
         */
        fun create(id: String) = Fundraiser(
                id, null, null, 0.0, 0.0, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null, null, null, "", null, null
        ).also {
            // statistic is not a constructor parameter, so it can only be set after construction,
            // here inside also; its date slot holds the current time formatted by
            // Utils.apiStringFromDate.
            it.statistic = FundraiserStatisticResponse.FundraiserStatistic(
                    null, null, null, null, null, null, null, null,
                    0.0, Utils.apiStringFromDate(Date()), null, null, null, null, null
            )
        }
    }

    // It is declared in the class body, so the data class equals, hashCode, toString and copy
    // ignore it, and a copy() starts with statistic null.
    var statistic: FundraiserStatisticResponse.FundraiserStatistic? = null

    // For a manager named "Ann" with no last name this gives "Ann"; "Ann" and "Lee" give "Ann
    // Lee"; a null manager or two null names give "".
    val fullName: String
        get() {
            var manager = ""
            // Because manager is a val, this check lets the branches below read its fields without
            // null-safe calls.
            if (this.manager != null) {
                if (this.manager.first_name != null && this.manager.last_name != null) {
                    manager = this.manager.first_name + " " + this.manager.last_name
                } else if (this.manager.first_name == null && this.manager.last_name != null) {
                    // Only the last name is present here, so it is used alone, with no leading
                    // space.
                    manager = this.manager.last_name.toString()
                } else if (this.manager.last_name == null && this.manager.first_name != null) {
                    manager = this.manager.first_name.toString()
                }
            }
            return manager

        }

}
