package net.fenvidor.c4p.ui.activity.fundraisers

import android.net.Uri
import net.fenvidor.c4p.data.remote.model.request.CreateFundraiserRequest
import net.fenvidor.c4p.data.remote.model.response.business.CategoryData

/**
 * Simple in-memory cache for the data of the create fundraiser form
 */
object CreateFundraiserCache {
    /**
     * Active data
     */
    var data: CreateFundraiserRequest = CreateFundraiserRequest()
    /**
     * Starts as a one-entry list holding null, not as an empty list; reset rebuilds that same
     * shape.
     */
    var images: MutableList<Uri?> = mutableListOf(null)

    /**
     * Cached categories, kept across resets
     */
    var categories: HashMap<String, List<CategoryData>> = HashMap()
    var creationCategories: HashMap<String, List<CategoryData>> = HashMap()

    /**
     * Only the form data and images are cleared; both category maps are left as they are.
     */
    fun reset() {
        data = CreateFundraiserRequest()
        images = mutableListOf(null)
    }
}
