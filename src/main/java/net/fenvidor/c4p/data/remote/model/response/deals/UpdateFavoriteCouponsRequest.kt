/*
 * Gson request body that sends a batch of coupon ids, each paired with the favorited state to set.
 */
package net.fenvidor.c4p.data.remote.model.response.deals

import com.google.gson.annotations.SerializedName

data class UpdateFavoriteCouponsRequest(
        @SerializedName("items")
        var items: List<Data>
){


        data class Data(
                @SerializedName("id")
                var id: String,
                @SerializedName("favorited")
                var favorited: Boolean
        )


}
