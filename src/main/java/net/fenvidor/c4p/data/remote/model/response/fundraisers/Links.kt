/*
 * Wraps an optional self link object, reusing the Self type from the deals response models.
 */
package net.fenvidor.c4p.data.remote.model.response.fundraisers

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.response.deals.Self

data class Links(
    @SerializedName("self")
    val self: Self?
)
