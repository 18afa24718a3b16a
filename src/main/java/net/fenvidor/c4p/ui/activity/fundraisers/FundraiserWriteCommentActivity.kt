/*
 * Screen for writing a comment with attached images; it is open so subclasses can change its
 * title, upload step and post step. Send disables itself and calls upload. uploadImagesSuccess
 * then hands over a map whose keys become the file ids given to post, and either post-success
 * stream closes the screen. Any error shows an alert and enables Send again so the user can retry.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_fundraiser_write.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.remote.model.request.CommentRequest
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.ImageWriteCommentHorizontalAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Writes a comment on FundraiserDetailActivity.fundraiser: text and optional photos. The photos are
 * uploaded first, then the comment is posted with their file ids, and the screen closes.
 */
open class FundraiserWriteCommentActivity : BaseActivity(),
    ImageWriteCommentHorizontalAdapter.WriteCommentAdapterListener {

    /**
     * Protected so that subclasses can override upload and post and still use the same view model.
     */
    protected val mViewModel: FundraiserDetailViewModel by viewModel()
    /**
     * Owned by this screen; the adapter is handed the whole list again after each change.
     */
    private val images = mutableListOf<Uri>()
    private lateinit var imageAdapter: ImageWriteCommentHorizontalAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fundraiser_write)
        tvWriteTitle.text = screenTitle()
        imageAdapter = ImageWriteCommentHorizontalAdapter(this, this)
        rvImages.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvImages.addItemDecoration(imageAdapter.itemDecoration)
        rvImages.adapter = imageAdapter
        // Send starts disabled because the text box starts empty.
        setSendEnabled(false)

        ivBack.setOnClickListener { finish() }
        tvAddImage.setOnClickListener {
            startActivityForResult(
                Intent(this, ImagePickerActivity::class.java)
                    .putExtra(ImagePickerActivity.INTENT_IMAGE_PICKER_OPTION, ImagePickerActivity.REQUEST_GALLERY_IMAGE),
                REQUEST_IMAGE
            )
        }
        // Blank text is never sent.
        etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Only the text decides this; images alone never enable Send.
            override fun afterTextChanged(s: Editable?) = setSendEnabled(!s.isNullOrBlank())
        })
        tvSend.setOnClickListener {
            // Send is disabled first so a second tap cannot start another upload while one runs.
            setSendEnabled(false)
            upload(images)
        }

        mViewModel.loading.observe(this, Observer { if (it) showLoading() else hideLoading() })
        mViewModel.error.observe(this, Observer {
            showSimpleAlert(it.localizedMessage)
            setSendEnabled(true)
        })
        mViewModel.errorResId.observe(this, Observer {
            showSimpleAlert(getString(it))
            setSendEnabled(true)
        })
        disposeBag.add(mViewModel.uploadImagesSuccess.subscribe {
            // The text is read and trimmed only now, after the upload succeeded, so any edits made
            // during the upload are sent; the map's keys become the files list.
            post(FundraiserDetailActivity.fundraiser.id, etContent.text.toString().trim(), it.keys.toList())
        })
        disposeBag.add(mViewModel.postWriteCommentSuccess.subscribe { finish() })
        // Both post-success streams close the screen, whichever post a subclass uses.
        disposeBag.add(mViewModel.postWriteLogSuccess.subscribe { finish() })
    }

    protected open fun screenTitle() = getString(R.string.write_comment)

    /**
     * post runs only after uploadImagesSuccess, so an override must make that stream emit, also
     * when images is empty.
     */
    protected open fun upload(images: List<Uri>) = mViewModel.uploadImages(images)

    protected open fun post(fundraiserId: String, content: String, files: List<String>) =
        mViewModel.postFundraiserComment(CommentRequest(content, fundraiserId, files))

    private fun setSendEnabled(enabled: Boolean) {
        tvSend.isEnabled = enabled
        tvSend.alpha = if (enabled) 1f else 0.3f
    }

    /**
     * pos is the tapped image's index in images; the list is handed to the adapter again so it
     * redraws.
     */
    override fun onClickItem(pos: Int) {
        images.removeAt(pos)
        imageAdapter.setListData(images)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picker hands the image back in the "path" extra; a cancel or a missing extra adds
        // nothing.
        val uri = data?.getParcelableExtra<Uri>("path")
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK && uri != null) {
            images.add(uri)
            imageAdapter.setListData(images)
        }
    }

    companion object {
        private const val REQUEST_IMAGE = 100
    }
}
