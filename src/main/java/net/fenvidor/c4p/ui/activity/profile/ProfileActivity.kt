/*
 * Shows the signed-in user's profile from the shared GlobalStorage.profile and lets the user open
 * a separate edit screen per field or replace the avatar. On create, a posted block starts the
 * refresh spinner, clears the image picker cache and asks both view models for the profile and the
 * country list; a swipe-to-refresh repeats the same requests. initData fills the views and click
 * handlers from GlobalStorage on each onStart and again whenever the upload-success stream emits.
 * An avatar change runs a Dexter permission check, then the ImagePickerActivity options, then a
 * square-cropped picker launched for result, and finally UpdateAvatarViewModel.uploadImage with
 * the returned Uri.
 */
package net.fenvidor.c4p.ui.activity.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import kotlinx.android.synthetic.main.activity_profile.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import java.io.IOException
import java.text.SimpleDateFormat

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.service.FileUrlProvider
import net.fenvidor.c4p.ui.activity.fundraisers.ImagePickerActivity

class ProfileActivity : BaseActivity(),SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code used by both picker launches and matched in onActivityResult; the settings
     * screen is launched with 101, so its result falls through unhandled.
     */
    val REQUEST_IMAGE = 100

    /**
     * mViewModel drives profile loading, avatar upload and the loading and error streams;
     * mViewModelUpdate is used here only for the country list. Both are resolved lazily through
     * Koin.
     */
    private val mViewModel : UpdateAvatarViewModel by viewModel()
    private val mViewModelUpdate : UpdateProfileViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        bindViewModel()

        // Posting defers the block until the view has been laid out, so turning on isRefreshing
        // actually shows the spinner before the requests start.
        swipeToRefreshLayout.post {
            swipeToRefreshLayout.isRefreshing = true
            ImagePickerActivity.clearCache(this)
            mViewModel.getProfile()
            mViewModelUpdate.getListCountry()
        }
    }

    override fun onStart() {
        super.onStart()

        // Runs on every onStart, so the views are re-read from GlobalStorage each time this screen
        // becomes visible again, for example after one of the edit screens finishes.
        initData()
    }


    /**
     * Does nothing while the profile is null. Each call re-attaches all click listeners, replacing
     * the earlier ones. A field that is null or empty leaves whatever text the view already shows,
     * except gender, which falls back to "NA".
     */
    fun initData() {
        if (GlobalStorage.profile != null){

            //back
            ivBack.setOnClickListener {
                back()

            }

            tvName.text = GlobalStorage.profile!!.fullName

            //update name
            lnName.setOnClickListener {

                val intent = Intent(this, UpdateNameActivity::class.java)

                startActivity(intent)
            }

            //Update phone
            tvPhone.setOnClickListener {

                val intent = Intent(this, UpdatePhoneActivity::class.java)

                startActivity(intent)
            }

            //Update email
            tvEmail.setOnClickListener {

                val intent = Intent(this, UpdateEmailActivity::class.java)

                startActivity(intent)
            }

            //Update gender
            tvGender.setOnClickListener {

                val intent = Intent(this, UpdateGenderActivity::class.java)

                startActivity(intent)
            }

            //Update BirthDay
            tvBirthDay.setOnClickListener {

                val intent = Intent(this, UpdateBirthDayActivity::class.java)

                startActivity(intent)
            }

            //Update zipCode
            tvZipCode.setOnClickListener {

                val intent = Intent(this, UpdateZipCodeActivity::class.java)

                startActivity(intent)
            }

            //Update country
            tvCountry.setOnClickListener {

                val intent = Intent(this, UpdateCountryActivity::class.java)

                startActivity(intent)
            }

            //Update city
            tvCity.setOnClickListener {

                val intent = Intent(this, UpdateCityActivity::class.java)

                startActivity(intent)
            }

            //Update state
            tvState.setOnClickListener {

                val intent = Intent(this, UpdateStateActivity::class.java)

                startActivity(intent)
            }

            //Update billing address
            tvBillingAddress.setOnClickListener {

                val intent = Intent(this, UpdateBillingAddressActivity::class.java)

                startActivity(intent)
            }

            rlAvatar.setOnClickListener {
                onProfileImageClick()
            }

            // Email, phone, zip and birthday are written only when non-null and non-empty; city,
            // state and billing address below are written when merely non-null, so an empty string
            // clears the view.
            if (GlobalStorage.profile!!.email!=null && GlobalStorage.profile!!.email!!.isNotEmpty()){
                tvEmail.text = GlobalStorage.profile!!.email
            }

            if (GlobalStorage.profile!!.phoneNumber!=null && GlobalStorage.profile!!.phoneNumber!!.isNotEmpty()){
                // The raw number is passed through Utils.formatPhoneNumber before display.
                tvPhone.text = Utils.formatPhoneNumber(GlobalStorage.profile!!.phoneNumber!!)
            }

            if (GlobalStorage.profile!!.zipCode!=null && GlobalStorage.profile!!.zipCode!!.isNotEmpty()){
                tvZipCode.text  = GlobalStorage.profile!!.zipCode.toString()
            }

            if (GlobalStorage.profile!!.birthday!=null && GlobalStorage.profile!!.birthday!!.isNotEmpty()){
            // Only the first 10 characters are parsed, expecting a yyyy-MM-dd prefix:
            // "1990-04-23T00:00:00Z" becomes "1990-04-23" and then "04/23/1990". A value shorter
            // than 10 characters makes substring throw.
            tvBirthDay.text = parseFormatDate(GlobalStorage.profile!!.birthday!!.substring(0,10))
            }

            if (GlobalStorage.profile!!.photo?.url!=null && GlobalStorage.profile!!.photo?.url!!.isNotEmpty()){
            // The stored photo URL is a path that FileUrlProvider expands to a full URL; a null
            // result is replaced by an empty string before loading.
            loadImageAvatar(FileUrlProvider.getInstance().getFullUrlByPath(GlobalStorage.profile?.photo?.url)?:"")
            }

            if (GlobalStorage.profile!!.country!=null && GlobalStorage.profile!!.country!!.isNotEmpty()){
            // The profile stores a country key; its display name is shown only if listCountries
            // already holds that key. Otherwise the country-list subscription in bindViewModel
            // sets it once the list arrives.
            if (GlobalStorage.listCountries[GlobalStorage.profile!!.country!!]!=null) {
                tvCountry.text = GlobalStorage.listCountries[GlobalStorage.profile!!.country!!]
            }
            }

            if (GlobalStorage.profile!!.city!=null){
                tvCity.text = GlobalStorage.profile!!.city
            }

            if (GlobalStorage.profile!!.state!=null){
                tvState.text = GlobalStorage.profile!!.state
            }

            if (GlobalStorage.profile!!.billingAddress!=null){
                tvBillingAddress.text = GlobalStorage.profile!!.billingAddress
            }

            if (GlobalStorage.profile!!.gender != null && GlobalStorage.profile!!.gender!!.isNotEmpty()){

                // Only the exact values "MALE" and "FEMALE" map to their own strings; any other
                // non-empty value shows "prefer not to answer".
                if (GlobalStorage.profile!!.gender == "MALE"){
                    tvGender.text = getString(R.string.male)
                }
                else if (GlobalStorage.profile!!.gender == "FEMALE"){
                    tvGender.text = getString(R.string.female)
                }
                else {
                    tvGender.text = getString(R.string.prefer_not_to_answer)
                }

            }else tvGender.text = "NA"
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a RESULT_OK from the image picker is handled; the picked image's Uri travels in the
        // "path" extra.
        if(requestCode == REQUEST_IMAGE){
            if (resultCode == Activity.RESULT_OK) {
                val uri = data?.getParcelableExtra<Uri?>("path")
                try{
                    // An IOException from starting the upload is only printed; the user sees no
                    // alert for it.
                    mViewModel.uploadImage(uri!!)

                }catch (e: IOException){
                    e.printStackTrace()
                }
            }
        }
    }

    //region binding

    private fun bindViewModel(){

        // This activity is the refresh listener, so a pull-down calls onRefresh.
        swipeToRefreshLayout.setOnRefreshListener(this)

        // The loading stream toggles the BaseActivity loading overlay, which is separate from the
        // pull-to-refresh spinner.
        mViewModel.loading.observe(this){
            if (it) showLoading()
            else hideLoading()
        }

        // Both error streams stop the spinner before alerting; error carries a throwable,
        // errorResId a string resource id.
        mViewModel.error.observe(this){
            swipeToRefreshLayout.isRefreshing  = false
            showSimpleAlert(it.localizedMessage)
        }

        mViewModel.errorResId.observe(this){
            swipeToRefreshLayout.isRefreshing  = false
            showSimpleAlert(getString(it))
        }

        // Rx subscriptions go into disposeBag from BaseActivity. A successful upload stops the
        // spinner and re-runs initData so the new photo path is loaded from GlobalStorage.
        disposeBag.add(mViewModel.isUploadSuccess().subscribe{
            swipeToRefreshLayout.isRefreshing  = false

            initData()

        })

        // The country map is stored globally so later initData calls can resolve names, then the
        // current country is resolved at once for the case where initData ran before the list
        // arrived.
        disposeBag.add(mViewModelUpdate.getListCountrySuccess.subscribe {
            GlobalStorage.listCountries = it

            if (GlobalStorage.profile?.country!=null && GlobalStorage.profile!!.country!!.isNotEmpty()){
                if (it[GlobalStorage.profile!!.country!!]!=null) {
                    tvCountry.text = it[GlobalStorage.profile!!.country!!]
                }
            }

        })

    }

    //endregion

    //region Image

    private fun loadImageAvatar(url : String) {
        Glide.with(this)
            .load(url)
            .custom()
            .into(ivAvatar)

        // A colour filter of fully transparent colour leaves the loaded image visually untinted.
        ivAvatar.setColorFilter(ContextCompat.getColor(this, android.R.color.transparent))
    }

    fun onProfileImageClick() {
        // Camera and storage write are requested together. Picker options appear only when both
        // are granted; a permanent denial of either opens the settings dialog; an ordinary denial
        // does nothing.
        Dexter.withActivity(this)
            .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    // check if all permissions are granted
                    if (report.areAllPermissionsGranted()) {
                        showImagePickerOptions()
                    }

                    // check for permanent denial of any permission
                    if (report.isAnyPermissionPermanentlyDenied) {
                        // permission is denied permanently, navigate user to app settings
                        showSettingsDialog()
                    }
                }

                override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>, token: PermissionToken) {
                    // Continues the request straight away without showing any rationale to the
                    // user.
                    token.continuePermissionRequest()
                }
            }).check()
    }

    /**
     * Show image selection options
     */
    private fun showImagePickerOptions() {
        // The listener routes the user's choice to the camera or gallery launcher below.
        ImagePickerActivity.showImagePickerOptions(this, object : ImagePickerActivity.PickerOptionListener {
            override fun onTakeCameraSelected() {
                launchCameraIntent()
            }

            override fun onChooseGallerySelected() {
                launchGalleryIntent()
            }
        })
    }

    /**
     * Launching camera app to capture image
     */
    private fun launchCameraIntent() {
        val intent = Intent(this, ImagePickerActivity::class.java)
        // The two launchers differ only in this option value; both lock the crop to a 1:1 ratio
        // and return through REQUEST_IMAGE.
        intent.putExtra(ImagePickerActivity.INTENT_IMAGE_PICKER_OPTION, ImagePickerActivity.REQUEST_IMAGE_CAPTURE)

        // setting aspect ratio
        intent.putExtra(ImagePickerActivity.INTENT_LOCK_ASPECT_RATIO, true)
        intent.putExtra(ImagePickerActivity.INTENT_ASPECT_RATIO_X, 1)
        intent.putExtra(ImagePickerActivity.INTENT_ASPECT_RATIO_Y, 1)

        startActivityForResult(intent, REQUEST_IMAGE)
    }

    /**
     * Launching gallery app to pick image
     */
    private fun launchGalleryIntent() {
        val intent = Intent(this, ImagePickerActivity::class.java)
        intent.putExtra(ImagePickerActivity.INTENT_IMAGE_PICKER_OPTION, ImagePickerActivity.REQUEST_GALLERY_IMAGE)

        // setting aspect ratio
        intent.putExtra(ImagePickerActivity.INTENT_LOCK_ASPECT_RATIO, true)
        intent.putExtra(ImagePickerActivity.INTENT_ASPECT_RATIO_X, 1)
        intent.putExtra(ImagePickerActivity.INTENT_ASPECT_RATIO_Y, 1)
        startActivityForResult(intent, REQUEST_IMAGE)
    }

    /**
     * Showing Alert Dialog with Settings option
     * Navigates user to app settings
     */
    private fun showSettingsDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.dialog_permission_title))
        builder.setMessage(getString(R.string.dialog_permission_message))
        // The dialog is dismissed before the settings screen opens; Cancel only dismisses it.
        builder.setPositiveButton(getString(R.string.go_to_settings)) { dialog, _ ->
            dialog.cancel()
            openSettings()
        }
        builder.setNegativeButton(getString(android.R.string.cancel)) { dialog, _ -> dialog.cancel() }
        builder.show()
    }

    // navigating user to app settings
    private fun openSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // A "package" URI with this app's package name targets its own application details page.
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivityForResult(intent, 101)
    }

    /**
     * Converts a yyyy-MM-dd string to MM/dd/yyyy, e.g. "2001-12-05" becomes "12/05/2001"; input in
     * any other shape makes parse throw ParseException. Both formatters use the default locale and
     * are created on each call.
     */
    fun parseFormatDate(string : String) : String {
        val parser = SimpleDateFormat("yyyy-MM-dd")
        val formatter = SimpleDateFormat("MM/dd/yyyy")
        return formatter.format(parser.parse(string))
    }

    override fun onRefresh() {
        // Repeats the requests from onCreate without setting isRefreshing, because a user pull
        // already shows the spinner.
        ImagePickerActivity.clearCache(this)
        mViewModel.getProfile()
        mViewModelUpdate.getListCountry()
    }
    //endregion

}
