/*
 * Handles the report popup: option 2 opens a report confirmation, and confirming it posts the
 * entered text as a report on the current fundraiser.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.detail

import android.view.View
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.data.remote.model.request.ReportDataRequest

class FundraiserDetailReportListener(private val activity: FundraiserDetailActivity) : DialogUtil.ListenerOnClickButtonPopup {
    override fun onClickOption2(content: String) {
        DialogUtil.dismiss()
        DialogUtil.showDialogConfirmReport(activity, View.OnClickListener {
            DialogUtil.dismiss()
            // Text that is empty or only whitespace is dropped silently, although the dialog is
            // still dismissed.
            if (content.isNotEmpty() && content.trim().isNotEmpty()) {
                activity.mViewModel.postFundraiserReport(ReportDataRequest(content, FundraiserDetailActivity.fundraiser.id))
            }
        })
    }

    override fun onClickOption1(content: String) {
    }
}
