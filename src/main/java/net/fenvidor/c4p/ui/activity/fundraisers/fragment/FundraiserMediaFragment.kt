/*
 * Drives the media step of fundraiser creation: picking photos, entering YouTube, Facebook and
 * website links, and moving on. Photos live in CreateFundraiserCache.images. CreatePhotoAdapter
 * shows them, and this fragment changes them through the adapter's Listener callbacks and through
 * onActivityResult, treating the last entry as an empty slot that a new picture fills. Text
 * watchers copy each link field into YOUTUBE_LINK, FACEBOOK_LINK and WEBSITE_LINK, and the Next
 * button validates these before writing them into CreateFundraiserCache.data and calling
 * listener.onDataChanged and onNext. onDataChanged runs the other way, pushing cached values back
 * into the fields, and Next is enabled only while at least one real photo exists.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.fragment

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.StringLinkPattern
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.ui.activity.fundraisers.CreateFundraiserCache
import net.fenvidor.c4p.ui.activity.fundraisers.ImagePickerActivity
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CreatePhotoAdapter
import net.fenvidor.c4p.ui.createfundraiser.CreateFundraiserActivity

/**
 * Implements CreatePhotoAdapter.Listener so the photo grid can ask it to open the camera or delete
 * a photo.
 */
class FundraiserMediaFragment : CreateFundraiserBaseFragment(),
    CreatePhotoAdapter.Listener {

    /**
     * Assigned in initMediaRecyclerView from onViewCreated; onResume, onDataChanged, deletePhotoAt
     * and onActivityResult all use it, so they rely on onViewCreated having run first.
     */
    lateinit var fundPhotoAdapter: CreatePhotoAdapter

    /**
     * Current text of the YouTube field, or null when the field is empty; written by its text
     * watcher and read only by the Next click handler.
     */
    var YOUTUBE_LINK: String? = null

    var FACEBOOK_LINK: String? = null

    var WEBSITE_LINK: String? = null

    /**
     * Shared by the camera and gallery launches, so onActivityResult handles both the same way;
     * the settings screen uses 101, which is not handled.
     */
    private val REQUEST_IMAGE = 100

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_fundraiser_media, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Can run before the grid is set up because it only reads the size of the cached image
        // list.
        checkEnableNextButton()
        initMediaRecyclerView()
        addClickedEvent()
    }

    override fun onResume() {
        super.onResume()
        // Redraws only position 0 on every resume; the rest of the grid is refreshed through
        // notifyDataSetChanged in the other handlers.
        fundPhotoAdapter.notifyItemChanged(0)
    }

    private fun addClickedEvent() {
        requireView().findViewById<LinearLayout>(R.id.btnNext).setOnClickListener {


            // Errors are collected instead of returning at the first one, so a single alert lists
            // every invalid link.
            var error = ""
            var isSomethingWrong = false

            // A null link means the field is empty and clears the cached value; a non-empty link
            // must match its pattern, and an invalid one leaves the cached value as it was.
            YOUTUBE_LINK?.let {
                if (!isValidYouTubeLink(it)) {
                    isSomethingWrong = true
                    error += "Youtube URL is invalid\n"
                } else {
                    // The cache holds YouTube as a list containing this one link.
                    CreateFundraiserCache.data.youtube = listOf(it)
                }
            } ?: run {
                CreateFundraiserCache.data.youtube = null
            }

            FACEBOOK_LINK?.let {
                if (!isValidFacebookUrl(it)) {
                    isSomethingWrong = true
                    error += "Facebook URL is invalid\n"
                } else {
                    CreateFundraiserCache.data.facebook = FACEBOOK_LINK
                }
            } ?: run {
                CreateFundraiserCache.data.facebook = null
            }

            WEBSITE_LINK?.let {
                if (!isValidWebsiteUrl(it)) {
                    isSomethingWrong = true
                    error += "Website URL is invalid"
                } else {
                    CreateFundraiserCache.data.website = WEBSITE_LINK
                }
            } ?: run {
                CreateFundraiserCache.data.website = null
            }


            // Any failure stops here, so neither listener call runs, though links that passed
            // above are already written to the cache.
            if (isSomethingWrong) {
                activity?.showSimpleAlert(error)
                return@setOnClickListener
            }

            // Tells the host the cache changed before asking it to advance to the next step.
            listener?.onDataChanged()
            listener?.onNext()
        }

        requireView().findViewById<EditText>(R.id.etYouTubeLink).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(link: Editable?) {
                val linkString = link.toString()
                // Empty text becomes null so the Next handler clears the cached link instead of
                // running the pattern on it.
                YOUTUBE_LINK = if (linkString.isEmpty()) null else linkString
            }
        })

        requireView().findViewById<EditText>(R.id.editFacebookAddress).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(link: Editable?) {
                val linkString = link.toString()
                FACEBOOK_LINK = if (linkString.isEmpty()) null else linkString
            }
        })

        requireView().findViewById<EditText>(R.id.editWebsiteAddress).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(link: Editable?) {
                val linkString = link.toString()
                WEBSITE_LINK = if (linkString.isEmpty()) null else linkString
            }
        })

    }

    private fun initMediaRecyclerView() {
        // A new adapter is built each time the view is created, so the previous one is replaced.
        this.fundPhotoAdapter = CreatePhotoAdapter(requireActivity())
        val flexboxLayoutManager: FlexboxLayoutManager = FlexboxLayoutManager(requireActivity(), FlexDirection.ROW)
        // Layout manager and adapter are attached in a posted runnable that runs later on the UI
        // thread, while the listener and data below are set on the adapter right away.
        requireView().findViewById<RecyclerView>(R.id.rvMedia).post {
            requireView().findViewById<RecyclerView>(R.id.rvMedia).layoutManager = flexboxLayoutManager
            requireView().findViewById<RecyclerView>(R.id.rvMedia).adapter = fundPhotoAdapter
            requireView().findViewById<RecyclerView>(R.id.rvMedia).setHasFixedSize(true)
        }
        fundPhotoAdapter.mListener = this
        fundPhotoAdapter.setData(CreateFundraiserCache.images)
    }

    override fun openCamera() {
        // Requests camera and storage access together; the picker options appear only when both
        // are granted.
        Dexter.withActivity(activity as CreateFundraiserActivity)
            .withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    // check if all permissions are granted
                    if (report.areAllPermissionsGranted()) {
                        showImagePickerOptions()
                    }

                    // check for permanent denial of any permission
                    if (report.isAnyPermissionPermanentlyDenied) {
                        // show alert dialog navigating to Settings
                        showSettingsDialog()
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>,
                    token: PermissionToken
                ) {
                    // Proceeds straight to the system prompt without showing any explanation
                    // first.
                    token.continuePermissionRequest()
                }
            }).check()
    }

    override fun deletePhotoAt(position: Int) {
        // The last entry is the empty slot, so only positions before it are removed; with [a, b,
        // null], position 1 removes b and position 2 removes nothing, while the refresh and host
        // notification below run either way.
        if (position < CreateFundraiserCache.images.size - 1) {
        CreateFundraiserCache.images.removeAt(position)
        }
        checkEnableNextButton()
        // A full refresh, because a removal shifts every later position.
        fundPhotoAdapter.notifyDataSetChanged()
        listener?.onDataChanged()
    }

    private fun showImagePickerOptions() {
        ImagePickerActivity.showImagePickerOptions(
            activity as CreateFundraiserActivity,
            object : ImagePickerActivity.PickerOptionListener {
                override fun onTakeCameraSelected() {
                    launchCameraIntent()
                }

                override fun onChooseGallerySelected() {
                    launchGalleryIntent()
                }
            })
    }

    /**
     * The camera and gallery launches send the same extras apart from the picker option, locking
     * the crop to 16:9 and returning through REQUEST_IMAGE.
     */
    private fun launchCameraIntent() {
        val intent = Intent(activity as CreateFundraiserActivity, ImagePickerActivity::class.java)
        intent.putExtra(
            ImagePickerActivity.INTENT_IMAGE_PICKER_OPTION,
            ImagePickerActivity.REQUEST_IMAGE_CAPTURE
        )

        // setting aspect ratio
        intent.putExtra(ImagePickerActivity.INTENT_LOCK_ASPECT_RATIO, true)
        intent.putExtra(ImagePickerActivity.INTENT_ASPECT_RATIO_X, 16)
        intent.putExtra(ImagePickerActivity.INTENT_ASPECT_RATIO_Y, 9)

        startActivityForResult(intent, REQUEST_IMAGE)
    }

    private fun launchGalleryIntent() {
        val intent = Intent(activity as CreateFundraiserActivity, ImagePickerActivity::class.java)
        intent.putExtra(
            ImagePickerActivity.INTENT_IMAGE_PICKER_OPTION,
            ImagePickerActivity.REQUEST_GALLERY_IMAGE
        )

        // setting aspect ratio
        intent.putExtra(ImagePickerActivity.INTENT_LOCK_ASPECT_RATIO, true)
        intent.putExtra(ImagePickerActivity.INTENT_ASPECT_RATIO_X, 16)
        intent.putExtra(ImagePickerActivity.INTENT_ASPECT_RATIO_Y, 9)
        startActivityForResult(intent, REQUEST_IMAGE)
    }

    private fun showSettingsDialog() {
        // Shown when a permission is permanently denied, since the system prompt can no longer
        // appear; the positive button opens this app's settings page.
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity as CreateFundraiserActivity)
        builder.setTitle(getString(R.string.dialog_permission_title))
        builder.setMessage(getString(R.string.dialog_permission_message))
        builder.setPositiveButton(
            getString(R.string.go_to_settings)
        ) { dialog: DialogInterface, _: Int ->
            dialog.cancel()
            openSettings()
        }
        builder.setNegativeButton(
            getString(android.R.string.cancel)
        ) { dialog: DialogInterface, _: Int -> dialog.cancel() }
        builder.show()
    }

    // navigating user to app settings
    private fun openSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", requireActivity().packageName, null)
        intent.data = uri
        // Request code 101 is not handled in onActivityResult, so coming back from settings runs
        // no result handling here.
        startActivityForResult(intent, 101)
    }

    override fun onDataChanged() {
        // Individual fundraisers hide the Facebook and website inputs; any other type, null
        // included, shows them.
        if (CreateFundraiserCache.data.type == "INDIVIDUAL") {
            requireView().findViewById<RelativeLayout>(R.id.containerFacebook).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.containerWebsite).visibility = View.GONE
            requireView().findViewById<View>(R.id.separatorFacebook).visibility = View.GONE
            requireView().findViewById<View>(R.id.separatorWebsite).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.editFacebookAddress).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.editWebsiteAddress).visibility = View.GONE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.containerFacebook).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.containerWebsite).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.separatorFacebook).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.separatorWebsite).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.editFacebookAddress).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.editWebsiteAddress).visibility = View.VISIBLE
        }

        // setText fires the text watchers, so the three link properties are resynced from the
        // cache; the hidden fields are filled too, so their links are still validated on Next.
        // Only the first YouTube entry is shown.
        requireView().findViewById<EditText>(R.id.etYouTubeLink).setText(
            CreateFundraiserCache.data.youtube?.get(0) ?: ""
        )

        requireView().findViewById<EditText>(R.id.editFacebookAddress).setText(
            CreateFundraiserCache.data.facebook ?: ""
        )

        requireView().findViewById<EditText>(R.id.editWebsiteAddress).setText(
            CreateFundraiserCache.data.website ?: ""
        )

        checkEnableNextButton()
        fundPhotoAdapter.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes and cancelled picks are ignored.
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK) {

            val uri: Uri? = data!!.getParcelableExtra("path")
            // The returned Uri fills the empty last slot and a new empty slot is appended; [null]
            // becomes [uri, null], size 2, which enables Next.
            CreateFundraiserCache.images[CreateFundraiserCache.images.size - 1] = uri
            CreateFundraiserCache.images.add(null)

            checkEnableNextButton()
            fundPhotoAdapter.notifyDataSetChanged()
            listener?.onDataChanged()
        }
    }

    fun checkEnableNextButton() {
        // A size above 1 means at least one photo besides the trailing empty slot; [null] disables
        // and [uri, null] enables.
        if (CreateFundraiserCache.images.size > 1) {
            enableButton()
        } else {
            disableButton()
        }
    }

    fun enableButton() {
        requireView().findViewById<LinearLayout>(R.id.btnNext).apply {
            isEnabled = true
            alpha = 1f
            isClickable = true
            isFocusable = true
        }
    }

    fun disableButton() {
        requireView().findViewById<LinearLayout>(R.id.btnNext).apply {
            isEnabled = false
            // Dimmed to 30% opacity as well as disabled, so the blocked state is visible.
            alpha = 0.3f
            isClickable = false
            isFocusable = false
        }
    }

    fun isValidYouTubeLink(
        link: String
    ): Boolean {
        val regex = Regex(StringLinkPattern.PATTERN_YOUTUBE)
        // matches requires the whole link to fit the pattern, not only part of it.
        return link.matches(regex)
    }

    fun isValidFacebookUrl(link: String): Boolean {
        val regex = Regex(StringLinkPattern.PATTERN_FACEBOOK)
        return link.matches(regex)
    }

    fun isValidWebsiteUrl(link: String): Boolean {
        val regex = Regex(StringLinkPattern.PATTERN_WEBSITE)
        return link.matches(regex)
    }

    companion object {
        const val TAG = "FundraiserMediaFragment"

        /**
         * Takes no arguments; the screen's state comes from CreateFundraiserCache.
         */
        fun newInstance(): FundraiserMediaFragment {
            return FundraiserMediaFragment()
        }
    }

}
