/*
 * Models a statistics payload that Gson reads from JSON. The top-level data map ties string keys
 * to per-fundraiser counters, timestamps and status. Every field is nullable except raisedAmount,
 * so callers must handle absent values.
 */
package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

import java.util.HashMap

data class FundraiserStatisticResponse(
    @SerializedName("data")
    val data: HashMap<String, FundraiserStatistic>?
) {
    /**
     * Counts are nullable Ints, and timestamps stay as raw strings rather than parsed dates. The
     * timestamp and status fields are var, so they can be changed after parsing while the counts
     * stay fixed.
     */
    data class FundraiserStatistic(
        @SerializedName("comment")
        val comment: Int?,
        @SerializedName("donation")
        val donation: Int?,
        @SerializedName("donor")
        val donor: Int?,
        @SerializedName("favorite")
        val favorite: Int?,
        @SerializedName("id")
        val id: String?,
        @SerializedName("participant")
        val participant: Int?,
        @SerializedName("share")
        val share: Int?,
        @SerializedName("view")
        val view: Int?,
        @SerializedName("raised_amount")
        val raisedAmount: Double = 0.0,
        @SerializedName("changed_at") var modifiedAt: String?,
        @SerializedName("last_comment_updated_at") var lastCommentedAt: String?,
        @SerializedName("last_donation_at") var lastDonationAt: String?,
        @SerializedName("last_update_posted_at") var lastUpdatePostedAt: String?,
        @SerializedName("last_participant_updated_at") var lastJoinedAt: String?,
        @SerializedName("status") var status: String?,
    )
}
