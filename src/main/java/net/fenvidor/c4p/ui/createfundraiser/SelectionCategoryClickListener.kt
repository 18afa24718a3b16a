/*
 * Opens a selection dialog listing the fragment's category names. When one is picked, it writes
 * the chosen category back to the fragment, to the on-screen value label and to
 * CreateFundraiserCache.
 */
package net.fenvidor.c4p.ui.createfundraiser

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.dialog.SelectionDialog
import net.fenvidor.c4p.ui.activity.fundraisers.CreateFundraiserCache

internal class SelectionCategoryClickListener(private val fragment: FundraiserReviewFragment) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Null names show as empty rows, so dialog positions stay aligned with
        // fragment.categories; activity!! throws if the fragment is detached.
        val dialog = SelectionDialog(fragment.activity!!, data = fragment.categories.map { it.name ?: "" }, title = fragment.getString(R.string.category))
        dialog.listener = object : SelectionDialog.Listener {

            override fun onSelectionDialogSelected(position: Int, value: String) {
                fragment.selectedCategory = fragment.categories[position]

                // The label is the view tagged TextView_Value inside viewCategory, and the cast
                // throws if that view is not a TextView.
                fragment.view!!
                        .findViewById<LinearLayout>(R.id.viewCategory)
                        .findViewWithTag<View>("TextView_Value")
                        .let {
                            it as TextView
                            it.text = fragment.categories[position].name
                        }

                // The cache always gets a one-element list.
                CreateFundraiserCache.data.categories = listOf(fragment.categories[position].id)
            }

            override fun onSelectionDialogCanceled() {
            }
        }
        dialog.show()
    }
}
