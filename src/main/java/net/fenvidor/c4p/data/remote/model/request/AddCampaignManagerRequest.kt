package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

/** User ids to add as campaign managers. */
data class AddCampaignManagerRequest(@SerializedName("ids") val ids: MutableList<String>)
