/*
 * Only the title, the upload call and the post call differ from FundraiserWriteCommentActivity.
 * The post wraps the fundraiser id, the text and the uploaded file ids in a LogRequest of type
 * "FUNDRAISER".
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.net.Uri
import net.fenvidor.c4p.R
import net.fenvidor.c4p.data.remote.model.request.LogRequest

/**
 * Writes an update (log) on FundraiserDetailActivity.fundraiser: the comment screen's flow, with
 * the photos uploaded to the log folder and the text posted as a log.
 */
class FundraiserWriteLogActivity : FundraiserWriteCommentActivity() {

    override fun screenTitle() = getString(R.string.write_update)

    override fun upload(images: List<Uri>) = mViewModel.uploadImagesLogs(images)

    override fun post(fundraiserId: String, content: String, files: List<String>) =
        mViewModel.postFundraiserLog(LogRequest("FUNDRAISER", fundraiserId, content, files))
}
