/*
 * Builds the JSON body for a fundraiser-creation call, filled either field by field or copied from
 * a `Fundraiser`. Gson serializes it through the `@SerializedName` keys. The object converts to
 * JSON this way in `toString` and, presumably, in whatever sends the request. `isCompleted` picks
 * a per-type rule set from `type`, and each set begins with the shared checks in
 * `isCommonCompleted`. `updateStartDateAndExpiredDate` rewrites both date strings in place through
 * `Utils` so the start and end fall on set times of their chosen days. Setting `stripeAccount`
 * keeps the serialized `stripe_account` id in step with it.
 */
package net.fenvidor.c4p.data.remote.model.request

import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.Calendar
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser

/**
 * The no-argument primary constructor leaves every field null except `donationRecurringEvery`, so
 * callers can fill fields one at a time.
 */
class CreateFundraiserRequest() {

    /**
     * Copies the editable fields of an existing fundraiser. `organization` maps to
     * `organizationName` and `facebook_page` maps to `facebook`. `stripeAccount` and
     * `donationRecurringEvery` are not copied, so they keep their defaults.
     */
    constructor(fundraiser: Fundraiser) : this() {
        this.name = fundraiser.name
        this.description = fundraiser.description
        this.ourStory = fundraiser.ourStory
        this.donationGoal = fundraiser.donationGoal
        this.youtube = fundraiser.youtube
        this.city = fundraiser.city
        this.state = fundraiser.state
        this.address = fundraiser.address
        this.areaServed = fundraiser.areaServed
        this.startDate = fundraiser.startDate
        this.expiredDate = fundraiser.expiredDate
        this.type = fundraiser.type
        // Sends only category ids. A category with a null id throws `NullPointerException` here,
        // while a null category list stays null.
        this.categories = fundraiser.categories?.map { it.id!! }
        this.images = fundraiser.images
        this.schoolName = fundraiser.schoolName
        this.schoolDistrict = fundraiser.schoolDistrict
        this.groupName = fundraiser.groupName
        this.organizationName = fundraiser.organization
        this.taxDeductible = fundraiser.taxDeductible
        this.zipCode = fundraiser.zipCode
        this.employerId = fundraiser.employerId
        this.facebook = fundraiser.facebook_page
        this.website = fundraiser.website
    }

    /**
     * Not set by either constructor, so it serializes as "DAY" unless a caller assigns it.
     */
    @SerializedName("donation_recurring_every")
    var donationRecurringEvery: String = "DAY"

    @SerializedName("name")
    var name: String? = null

    @SerializedName("description")
    var description: String? = null

    @SerializedName("our_story")
    var ourStory: String? = null

    @SerializedName("donation_goal")
    var donationGoal: Double? = null

    @SerializedName("youtube")
    var youtube: List<String>? = null

    @SerializedName("city")
    var city: String? = null

    @SerializedName("state")
    var state: String? = null

    @SerializedName("address")
    var address: String? = null

    @SerializedName("area_served")
    var areaServed: String? = null

    @SerializedName("start_date")
    var startDate: String? = null

    @SerializedName("expired_date")
    var expiredDate: String? = null

    @SerializedName("type")
    var type: String? = null

    @SerializedName("categories")
    var categories: List<String>? = null

    @SerializedName("images")
    var images: List<String>? = null

    @SerializedName("school_name")
    var schoolName: String? = null

    @SerializedName("school_district")
    var schoolDistrict: String? = null

    @SerializedName("group_name")
    var groupName: String? = null

    @SerializedName("organization")
    var organizationName: String? = null

    @SerializedName("tax_deductible")
    var taxDeductible: Boolean? = null

    @SerializedName("zip_code")
    var zipCode: String? = null

    @SerializedName("employer_identifier_number")
    var employerId: String? = null

    @SerializedName("facebook_page")
    var facebook: String? = null

    @SerializedName("website")
    var website: String? = null

    @Transient
    var stripeAccount : StripeAccount? = null
        set(value) {
            field = value
            stripe_account = value?.id
        }

    /**
     * Private, so callers can change it only through `stripeAccount`.
     */
    @SerializedName("stripe_account")
    private var stripe_account : String? = null

    /**
     * A null type or any string outside these seven, matched exactly and case-sensitively, counts
     * as incomplete.
     */
    fun isCompleted() = when (type) {


        "INDIVIDUAL" -> isCompletedForIndividual()
        "CHARITY" -> isCompletedForCharity()
        "SCHOOL" -> isCompletedForSchool()
        "CHURCH" -> isCompletedForChurch()
        "YOUTH SPORTS" -> isCompletedForYouthSports()
        "COMMUNITY SERVICE ORGANIZATION" -> isCompletedForCommunityServiceOrganization()
        "MISCELLANEOUS" -> isCompletedForMiscellaneous()
        else -> false
    }

    /**
     * Individual fundraisers need only the shared checks plus at least one category.
     */
    private fun isCompletedForIndividual(): Boolean{
        if (!isCommonCompleted()) return false

        if (categories.isNullOrEmpty()) return false

        return true
    }

    /**
     * Charity has the strictest rule set: organization, categories, description or story, full
     * address, start date and the tax rules.
     */
    private fun isCompletedForCharity(): Boolean{
        if (!isCommonCompleted()) return false

        if (organizationName.isNullOrEmpty()) return false

        if (categories.isNullOrEmpty()) return false

        // Either a description or a story is required
        if((description.isNullOrBlank() && ourStory?.isBlank() ?: return false)) return false

        if (address.isNullOrBlank()) return false
        if (city.isNullOrBlank()) return false
        if (state.isNullOrBlank()) return false
        if (zipCode.isNullOrBlank()) return false
        // Ids of fewer than five characters fail, for example "1234". "12345" and "12345-6789"
        // pass.
        if ((zipCode?.length ?: return false) < 5) return false

        if (startDate == null) return false

        // A null `taxDeductible` fails the whole check. true requires an employer id, and false
        // skips that requirement.
        if (taxDeductible ?: return false) {
            if (employerId.isNullOrEmpty()) return false
        }

        return true
    }

    /**
     * Schools need district, school name and group name in place of organization and categories.
     */
    private fun isCompletedForSchool(): Boolean{
        if (!isCommonCompleted()) return false

        if (schoolDistrict.isNullOrEmpty()) return false

        if (schoolName.isNullOrEmpty()) return false

        if (groupName.isNullOrEmpty()) return false

        if (startDate == null) return false

        if (address.isNullOrBlank()) return false
        if (city.isNullOrBlank()) return false
        if (state.isNullOrBlank()) return false
        if (zipCode.isNullOrBlank()) return false
        if ((zipCode?.length ?: return false) < 5) return false

        if (taxDeductible ?: return false) {
            if (employerId.isNullOrEmpty()) return false
        }

        return true
    }

    /**
     * Church uses the same checks as Miscellaneous, in a different order.
     */
    private fun isCompletedForChurch(): Boolean{
        if (!isCommonCompleted()) return false

        if (categories.isNullOrEmpty()) return false

        if (organizationName.isNullOrEmpty()) return false

        if (startDate == null) return false

        if (address.isNullOrBlank()) return false
        if (city.isNullOrBlank()) return false
        if (state.isNullOrBlank()) return false
        if (zipCode.isNullOrBlank()) return false
        if ((zipCode?.length ?: return false) < 5) return false

        if (taxDeductible ?: return false) {
            if (employerId.isNullOrEmpty()) return false
        }
        return true
    }

    /**
     * Youth sports and community service organizations share one rule set, which needs no
     * categories.
     */
    private fun isCompletedForYouthSports(): Boolean{
        if (!isCommonCompleted()) return false

        if (organizationName.isNullOrEmpty()) return false

        if (startDate == null) return false

        if (address.isNullOrBlank()) return false
        if (city.isNullOrBlank()) return false
        if (state.isNullOrBlank()) return false
        if (zipCode.isNullOrBlank()) return false
        if ((zipCode?.length ?: return false) < 5) return false

        if (taxDeductible ?: return false) {
            if (employerId.isNullOrEmpty()) return false
        }
        return true
    }

    private fun isCompletedForCommunityServiceOrganization(): Boolean{
        if (!isCommonCompleted()) return false

        if (organizationName.isNullOrEmpty()) return false

        if (startDate == null) return false

        if (address.isNullOrBlank()) return false
        if (city.isNullOrBlank()) return false
        if (state.isNullOrBlank()) return false
        if (zipCode.isNullOrBlank()) return false
        if ((zipCode?.length ?: return false) < 5) return false

        if (taxDeductible ?: return false) {
            if (employerId.isNullOrEmpty()) return false
        }
        return true
    }

    private fun isCompletedForMiscellaneous(): Boolean{
        if (!isCommonCompleted()) return false

        if (categories.isNullOrEmpty()) return false

        if (organizationName.isNullOrEmpty()) return false

        if (startDate == null) return false

        if (address.isNullOrBlank()) return false
        if (city.isNullOrBlank()) return false
        if (state.isNullOrBlank()) return false
        if (zipCode.isNullOrBlank()) return false
        if ((zipCode?.length ?: return false) < 5) return false

        if (taxDeductible ?: return false) {
            if (employerId.isNullOrEmpty()) return false
        }
        return true
    }

    /**
     * Required for every type: a non-null type, a non-empty name and a goal that is neither null
     * nor exactly 0.0.
     */
    private fun isCommonCompleted(): Boolean{

        if (type == null) return false

        if (name.isNullOrEmpty()) return false

        if ((donationGoal ?: return false) == 0.0) return false

        return true
    }

    /**
     * Returns the serialized JSON, so logging this object prints the request body, including
     * `stripe_account` but not the transient `stripeAccount` object.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }

    /**
     * Parses each date string, adjusts its time of day and formats it back through `Utils`. Either
     * field stays untouched when null.
     */
    fun updateStartDateAndExpiredDate() {
        if (startDate != null) {
            val startDateDateFromServer = Utils.dateFromApiString(startDate!!)

            val currentDate = Calendar.getInstance()

            val startChosenDate = Calendar.getInstance()

            // `Calendar.getInstance()` uses the device's default time zone and locale, so "today"
            // is judged in local time.
            val currentDay = currentDate.get(Calendar.DAY_OF_MONTH)
            val currentMonth = currentDate.get(Calendar.MONTH)
            val currentYear = currentDate.get(Calendar.YEAR)

            startChosenDate.time = startDateDateFromServer

            val chosenDay = startChosenDate.get(Calendar.DAY_OF_MONTH)
            val chosenMonth = startChosenDate.get(Calendar.MONTH)
            val chosenYear = startChosenDate.get(Calendar.YEAR)

            // A start date of today keeps the current time, any other day starts at midnight
            if (chosenDay == currentDay && chosenMonth == currentMonth && chosenYear == currentYear) {
                // Example: a start date on today's day, with the clock reading 14:32:10, becomes
                // today at 14:32:10. A start date on tomorrow's day becomes tomorrow at 00:00:00.
                // Milliseconds are not reset and keep whatever the parsed date held.
                startChosenDate.set(Calendar.HOUR_OF_DAY, currentDate.get(Calendar.HOUR_OF_DAY))
                startChosenDate.set(Calendar.MINUTE, currentDate.get(Calendar.MINUTE))
                startChosenDate.set(Calendar.SECOND, currentDate.get(Calendar.SECOND))
                startDate = Utils.apiStringFromDate(startChosenDate.time)
            } else {
                startChosenDate.set(Calendar.HOUR_OF_DAY, 0)
                startChosenDate.set(Calendar.MINUTE, 0)
                startChosenDate.set(Calendar.SECOND, 0)
                startDate = Utils.apiStringFromDate(startChosenDate.time)
            }
        }
        if (expiredDate != null) {
            val expiredDateDateFromServer = Utils.dateFromApiString(expiredDate!!)
            val expiredChosenDate = Calendar.getInstance()
            expiredChosenDate.time = expiredDateDateFromServer

            // The fundraiser ends at the last second of the chosen day, for example 23:59:59 on
            // that date, whatever time the string held before.
            expiredChosenDate.set(Calendar.HOUR_OF_DAY, 23)
            expiredChosenDate.set(Calendar.MINUTE, 59)
            expiredChosenDate.set(Calendar.SECOND, 59)

            expiredDate = Utils.apiStringFromDate(expiredChosenDate.time)
        }

        // Logs the values as rewritten, or null when a date was never set.
        Log.i("CreateFundraiserRequest", "Start Date = $startDate")
        Log.i("CreateFundraiserRequest", "Expired Date = $expiredDate")
    }
}
