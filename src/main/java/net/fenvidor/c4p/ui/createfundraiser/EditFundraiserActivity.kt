/*
 * Hosts FundraiserEditFragment for editing an existing fundraiser and saves the edits through
 * CreateFundraiserViewModel. The fragment fills CreateFundraiserCache and calls back through
 * EditListener. onSubmit and onSaveDraft split the cached images into new uploads and already
 * hosted ids, then call uploadAndSave. The needUpdateStatus flag, set by whichever callback ran
 * last, decides what happens after a successful update: either a PENDING status change through
 * FundraiserDetailViewModel, or closing the screen. Errors from both view models appear as simple
 * alerts.
 */
package net.fenvidor.c4p.ui.createfundraiser

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import kotlinx.android.synthetic.main.activity_edit_fundraiser_new.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.changeStatusBarColorRed
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.remote.model.request.UpdateStatusRequest
import net.fenvidor.c4p.ui.activity.calendar.adapter.CalendarViewPagerAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.ApprovalFundraiserActivity
import net.fenvidor.c4p.ui.activity.fundraisers.CreateFundraiserCache
import net.fenvidor.c4p.ui.activity.fundraisers.SaveDraftFundraiserActivity
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailViewModel
import net.fenvidor.c4p.ui.activity.fundraisers.fragment.CreateFundraiserBaseFragment

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Serves as the fragment's EditListener, so the fragment triggers saving while this activity owns
 * the view models and navigation.
 */
class EditFundraiserActivity : BaseActivity(), CreateFundraiserBaseFragment.EditListener {
    /**
     * True after onSubmit and false after onSaveDraft; read when the update result arrives.
     */
    private var needUpdateStatus: Boolean = false
    private val viewModel: CreateFundraiserViewModel by viewModel()
    private val mViewModel: FundraiserDetailViewModel by viewModel()
    private val editFundraiserFragment = FundraiserEditFragment.newInstance()
    /**
     * Companion fields are shared by every instance and outlive any one activity;
     * isFromMyFundraiser is cleared in onDestroy.
     */
    companion object {
        var isFromMyFundraiser: Boolean = false
        var type: String? = null
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_fundraiser_new)
        changeStatusBarColorRed()
        addClickEvent()
        // commit() is asynchronous, so the listener assignment and cache reset below run before
        // the fragment is attached.
        addFragment(editFundraiserFragment, "Edit")
        editFundraiserFragment.editListener = this
        // Clears data left in the shared cache by an earlier create or edit session.
        CreateFundraiserCache.reset()
        bindViewModel()
    }

    private fun addFragment(fragment: Fragment, tag: String) {
        supportFragmentManager.beginTransaction()
            .add(R.id.frame_layout, fragment, tag)
            .addToBackStack(null)
            .commit()
    }

    private fun bindViewModel() {
        disposeBag.add(
            viewModel.getCreateFundraiserSuccess().subscribe {
                // The cache is cleared once saved. The next screen depends on isSubmit, and finish
                // keeps this editor off the back stack.
                CreateFundraiserCache.reset()
                val intent = if (viewModel.isSubmit) {
                    Intent(this, ApprovalFundraiserActivity::class.java)
                } else {
                    Intent(this, SaveDraftFundraiserActivity::class.java)
                }
                startActivity(intent)
                finish()
            }
        )

        viewModel.error.observe(this, Observer {
            showSimpleAlert(it.localizedMessage)
        })

        viewModel.errorResId.observe(this, Observer {
            showSimpleAlert(getString(it))
        })

        mViewModel.error.observe(this, Observer {
            showSimpleAlert(it.localizedMessage)
        })

        mViewModel.errorResId.observe(this, Observer {
            showSimpleAlert(getString(it))
        })

        // A true value shows the loading indicator and false hides it.
        viewModel.loading.observe(
            this, Observer {
                if (it) {
                    showLoading()
                } else {
                    hideLoading()
                }
            }
        )

        // Any emission of fundraiser from the detail view model closes the editor.
        disposeBag.add(
            mViewModel.fundraiser.subscribe {
                finish()
            }
        )


        disposeBag.add(
            viewModel.getUpdateFundraiserSuccess().subscribe {
                // A successful update after onSubmit also requests a PENDING status with an empty
                // second field; after onSaveDraft it just closes. A false result shows the generic
                // error. FundraiserEditFragment.fundraiser must be set by then, or the !! throws.
                if (it) {
                    if (needUpdateStatus) {
                        mViewModel.updateFundraiserStatus(
                            FundraiserEditFragment.fundraiser!!.id,
                            UpdateStatusRequest("PENDING", "")
                        )
                    } else {
                        finish()
                    }
                } else {
                    showSimpleAlert(getString(R.string.default_error))
                }
            }
        )

    }

    private fun clearPositionSelectedDate() {
        CalendarViewPagerAdapter.calendarPosition = 0
    }

    private fun addClickEvent() {
        ivBack.setOnClickListener {
            finish()
        }
        // Done saves as a draft, the same path as the fragment's onSaveDraft callback.
        btnDone.setOnClickListener {
            onSaveDraft()
        }
    }
    private fun showDialog() {
        val mDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_discard_review, null)
        val mBuilder = AlertDialog.Builder(this)
            .setView(mDialogView)
        val btnCancelReview = mDialogView.findViewById<TextView>(R.id.btnCancelReview)
        val btnDiscardReview = mDialogView.findViewById<TextView>(R.id.btnDiscardReview)
        val btnClose = mDialogView.findViewById<ImageView>(R.id.btnClose)
        val mAlertDialog = mBuilder.show()
        mAlertDialog.window!!.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        mAlertDialog.window!!.setBackgroundDrawableResource(R.drawable.background_white_dialog)
        btnCancelReview.setOnClickListener {
            mAlertDialog.dismiss()
        }
        btnClose.setOnClickListener {
            mAlertDialog.dismiss()
        }
        btnDiscardReview.setOnClickListener {
            finish()
        }
    }
    override fun onSubmit() {
        needUpdateStatus = true
        val data = CreateFundraiserCache.data
        // Writes a static field of another activity from the cached data type.
        CreateFundraiserActivity.type = data.type
        val images = CreateFundraiserCache.images.filterNotNull()
        // A stripe account held by the view model wins; otherwise the cached value is kept.
        data.stripeAccount = viewModel.stripeAccount.value ?: CreateFundraiserCache.data.stripeAccount

        // upload images
        val newImages = images.filterNot { it.toString().contains("http") }
        val oldImages = images.filter { it.toString().contains("http") }.map { uri ->
            uri.getQueryParameter("id") ?: ""
        }
        // Throws if the fragment has not set the fundraiser being edited.
        val fundraiser = FundraiserEditFragment.fundraiser!!
        viewModel.uploadAndSave(fundraiser.id, data, newImages, oldImages)
    }

    override fun onSaveDraft() {
        // Same flow as onSubmit, but the cleared flag skips the PENDING status change after a
        // successful update.
        needUpdateStatus = false
        val data = CreateFundraiserCache.data
        CreateFundraiserActivity.type = data.type
        val images = CreateFundraiserCache.images.filterNotNull()
        data.stripeAccount = viewModel.stripeAccount.value ?: CreateFundraiserCache.data.stripeAccount

        // upload images
        val newImages = images.filterNot { it.toString().contains("http") }
        val oldImages = images.filter { it.toString().contains("http") }.map { uri ->
            uri.getQueryParameter("id") ?: ""
        }
        val fundraiser = FundraiserEditFragment.fundraiser!!
        viewModel.uploadAndSave(fundraiser.id,data, newImages, oldImages)
    }
    /**
     * Closes the activity directly instead of popping the fragment added to the back stack.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resets the shared flag so the next opening starts from false.
        isFromMyFundraiser = false
    }
}
