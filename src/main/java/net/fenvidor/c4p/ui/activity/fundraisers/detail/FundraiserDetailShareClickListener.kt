/*
 * Opens a share-and-report dialog built from the given labels and icons, and turns the chosen row
 * index into a share action on the activity.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.detail

import android.view.View
import net.fenvidor.c4p.common.ShareAction
import net.fenvidor.c4p.common.extension.ShareAndReportDialog

class FundraiserDetailShareClickListener(private val activity: FundraiserDetailActivity,
                                         private val listShareAndReport: Array<String>,
                                         private val listImage: IntArray
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val shareReportDialog = ShareAndReportDialog(activity, listShareAndReport, listImage)
        shareReportDialog.listener = object : ShareAndReportDialog.Listener {
            // Positions 0 to 4 map in order to Facebook, Twitter, email, text and copy. Any other
            // index, such as a sixth label passed in listShareAndReport, is ignored.
            override fun onSelectionDialogSelected(position: Int, value: String) {
                if (position == 0) {
                    activity.shareLink(ShareAction.FACEBOOK)
                } else if (position == 1) {
                    activity.shareLink(ShareAction.TWITTER)
                } else if (position == 2) {
                    activity.shareLink(ShareAction.EMAIL)
                } else if (position == 3) {
                    activity.shareLink(ShareAction.TEXT)
                } else if (position == 4) {
                    activity.shareLink(ShareAction.COPY)
                }
            }

            // Cancelling the dialog takes no action.
            override fun onSelectionDialogCanceled() {}
        }
        shareReportDialog.show()
    }
}
