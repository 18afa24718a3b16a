/*
 * One Gson-parsed page of fundraiser comments with total, page count, page size and current page,
 * where items is nullable and reassignable.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserComment

data class CommentItemList(
	@SerializedName("items") var items: MutableList<FundraiserComment>?,
	@SerializedName("total") val total: Int,
	@SerializedName("total_page") val total_page: Double,
	@SerializedName("limit") val limit: Int,
	@SerializedName("current_page") val current_page: Int
)
