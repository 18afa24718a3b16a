/*
 * Holds the points summary: spent, saved, total, filtered, donated and available amounts, plus an
 * unlocked flag.
 */
package net.fenvidor.c4p.data.remote.model.response.point

import com.google.gson.annotations.SerializedName

/**
 * Only available_point is both nullable and a var, so it alone can be reassigned after parsing.
 */
data class PointsData(
        @SerializedName("spent_point")
        val spent_point: Double,
        @SerializedName("saved_amount")
        val saved_amount: Double,
        @SerializedName("total_point")
        val total_point: Double,
        @SerializedName("filtered_point")
        val filtered_point: Double,
        @SerializedName("donated")
        val donated: Double,
        @SerializedName("point_unlocked")
        val point_unlocked: Boolean,
        @SerializedName("available_point")
        var available_point: Double?)
