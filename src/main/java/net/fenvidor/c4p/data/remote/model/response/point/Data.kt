/*
 * Holds a point summary parsed by Gson, with the point amounts as nullable Doubles, a nested
 * PointHistory and a flag for whether points are unlocked.
 */
package net.fenvidor.c4p.data.remote.model.response.point

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so callers must handle each one being absent.
 */
data class Data(
    @SerializedName("available_point")
    val availablePoint: Double?,
    @SerializedName("gained_point")
    val gainedPoint: Double?,
    @SerializedName("donated")
    val donated: Double?,
    @SerializedName("filtered_point")
    val filteredPoint: Double?,
    @SerializedName("point_history")
    val pointHistory: PointHistory?,
    @SerializedName("point_unlocked")
    val pointUnlocked: Boolean?,
    @SerializedName("saved_amount")
    val savedAmount: Double?,
    @SerializedName("spent_point")
    val spentPoint: Double?,
    @SerializedName("total_point")
    val totalPoint: Double?
)
