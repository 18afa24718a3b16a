/*
 * One filter option that may nest sub options. The CategoryData constructor builds a checked tree
 * with subcategories sorted by name, ignoring case.
 */
package net.fenvidor.c4p.ui.fragment.fundraisers

import net.fenvidor.c4p.data.remote.model.response.business.CategoryData

data class FilterItem(
    val type: String,
    val name: String,
    val value: String,
    var checked: Boolean,
    var data: Any? = null,
    var subItems: List<FilterItem> = listOf(),
) {

    constructor(categoryData: CategoryData) : this(
        "CATEGORY",
        categoryData.name ?: "",
        categoryData.id,
        true,
        categoryData,
        categoryData.subCategories?.sortedBy {
            (it.name ?: "").toLowerCase()
        }?.map { FilterItem(it) } ?: listOf()
    )

    /**
     * Computed once at construction, so reassigning subItems later leaves it unchanged.
     */
    val hasCategory = subItems.isNotEmpty()

    fun clone(): FilterItem {
        // Sub items are copied recursively, but data keeps the same reference.
        return FilterItem(type, name, value, checked, data, subItems.map { it.clone() })
    }

    fun toMap(): HashMap<String, List<String>> {
        val map = HashMap<String, List<String>>()
        // For sub values a (checked) and b (unchecked), this yields {value:["a"]}.
        map[value] = subItems.filter { it.checked }.map { it.value }
        return map
    }

    fun toMapNoList(): HashMap<String, List<String>> {
        val map = HashMap<String, List<String>>()
        // The key with an empty list carries no sub-value selection.
        map[value] = listOf()
        return map
    }

}
