/*
 * Holds the status and type filter lists and turns the type selections into a JSON object of item
 * values to chosen sub-item values. clone deep-copies them so edits stay separate.
 */
package net.fenvidor.c4p.ui.fragment.fundraisers

import com.google.gson.Gson

data class FilterGroup(
    var filterStatus: List<FilterItem>,
    var filterTypes: List<FilterItem>,
    var isChild: Boolean = false
) {

    fun clone(): FilterGroup {
        return FilterGroup(filterStatus.map { it.clone() }, filterTypes.map { it.clone() }, isChild)
    }

    fun combinedFilterString(): String? {
        val map = HashMap<String, List<String>>()
        // Keep checked plain items, items with a checked sub item, or everything for a child group
        filterTypes.filter { (!it.hasCategory && it.checked) || it.subItems.any { subItem -> subItem.checked } || isChild }
            .forEach {
                // Only a partial selection lists sub values. With 2 of 3 checked the entry is
                // {"id":["a","b"]}. With all, or with none (as for plain items), it is {"id":[]}.
                if (!it.subItems.all { it.checked } && it.subItems.any { it.checked }) {
                    map.putAll(it.toMap())
                } else {
                    map.putAll(it.toMapNoList())
                }
            }
        // Returns null rather than "{}" when nothing qualifies.
        return if (map.isEmpty()) null else Gson().toJson(map)
    }

}
