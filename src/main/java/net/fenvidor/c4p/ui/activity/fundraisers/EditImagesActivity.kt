/*
 * Lets the user change a shared, static list of photo URIs in place. The list always ends in a
 * null entry, which the adapter shows as the add-photo cell. Removing a photo drops its entry, and
 * picking one fills the null entry and appends a new one. notifyDataSetChanged follows each
 * change, and the caller reads the list back after RESULT_OK.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import kotlinx.android.synthetic.main.activity_edit_images.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.EditPhotoAdapter

/**
 * Edits the photos of a fundraiser: remove one, or add one from the camera or the gallery (cropped
 * to 16:9). Works on the static photos list; Done hands it back with RESULT_OK, back leaves without
 * a result.
 */
class EditImagesActivity : BaseActivity(), EditPhotoAdapter.Listener {

    companion object {
        /** Filled by the caller before the start; a null entry at the end is the add-photo cell. */
        var photos: MutableList<Uri?> = mutableListOf()
        /**
         * Request code for the picker; onActivityResult acts only on results with this code.
         */
        private const val REQUEST_IMAGE = 100
    }

    private lateinit var photoAdapter: EditPhotoAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_images)
        photoAdapter = EditPhotoAdapter(this)
        photoAdapter.mListener = this
        photoAdapter.setData(photos)
        // The adapter sizes its cells from the list's width, so it is attached once laid out.
        rvEditImages.post {
            rvEditImages.layoutManager = FlexboxLayoutManager(this, FlexDirection.ROW)
            rvEditImages.adapter = photoAdapter
        }
        ivBack.setOnClickListener { finish() }
        tvDone.setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun deletePhotoAt(position: Int) {
        // The add-photo cell at the end stays.
        if (position in 0 until photos.size - 1) photos.removeAt(position)
        photoAdapter.notifyDataSetChanged()
    }

    override fun openCamera() {
        ImagePickerActivity.showImagePickerOptions(this, object : ImagePickerActivity.PickerOptionListener {
            override fun onTakeCameraSelected() {
                // The camera path needs the CAMERA permission first; if it is denied, nothing
                // happens.
                Dexter.withActivity(this@EditImagesActivity)
                    .withPermission(Manifest.permission.CAMERA)
                    .withListener(object : PermissionListener {
                        override fun onPermissionGranted(response: PermissionGrantedResponse) =
                            launchPicker(ImagePickerActivity.REQUEST_IMAGE_CAPTURE)

                        override fun onPermissionDenied(response: PermissionDeniedResponse) {}

                        // The permission is asked for again without showing any rationale.
                        override fun onPermissionRationaleShouldBeShown(
                            permission: PermissionRequest,
                            token: PermissionToken
                        ) = token.continuePermissionRequest()
                    }).check()
            }

            // The gallery path launches the picker without a permission check.
            override fun onChooseGallerySelected() = launchPicker(ImagePickerActivity.REQUEST_GALLERY_IMAGE)
        })
    }

    /**
     * Both sources go through ImagePickerActivity with the crop locked to 16:9; option tells it
     * whether to use the camera or the gallery.
     */
    private fun launchPicker(option: Int) {
        val intent = Intent(this, ImagePickerActivity::class.java)
            .putExtra(ImagePickerActivity.INTENT_IMAGE_PICKER_OPTION, option)
            .putExtra(ImagePickerActivity.INTENT_LOCK_ASPECT_RATIO, true)
            .putExtra(ImagePickerActivity.INTENT_ASPECT_RATIO_X, 16)
            .putExtra(ImagePickerActivity.INTENT_ASPECT_RATIO_Y, 9)
        startActivityForResult(intent, REQUEST_IMAGE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picker hands the image back in the "path" extra; a cancel, another request code or a
        // missing extra leaves the list unchanged.
        val uri = data?.getParcelableExtra<Uri>("path")
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK && uri != null) {
            // The picked photo takes the add-photo cell's place, and a new one follows it.
            photos[photos.size - 1] = uri
            photos.add(null)
            photoAdapter.notifyDataSetChanged()
        }
    }
}
