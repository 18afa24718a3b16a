/*
 * Runs one pick and then finishes. onCreate reads the option extra and starts the camera or the
 * gallery. onActivityResult turns the answer into a source Uri, and cropAndReturn decodes, crops,
 * writes and shrinks it before setting the result. The camera's target file is the only state, and
 * it is saved across recreation. Every failure path ends in cancel, so the caller always gets a
 * result.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import net.fenvidor.c4p.R

/**
 * Takes a picture with the camera or picks one from the gallery, crops it to the requested aspect
 * ratio, shrinks it with ResizeImageTask and returns the file's Uri as the Parcelable extra "path".
 */
class ImagePickerActivity : AppCompatActivity() {

    /**
     * Callbacks for showImagePickerOptions: dialog row 0 calls onTakeCameraSelected, and any other
     * row calls onChooseGallerySelected.
     */
    interface PickerOptionListener {
        fun onTakeCameraSelected()
        fun onChooseGallerySelected()
    }

    /**
     * The cache file the camera writes into. Its path goes into the instance state so that a
     * recreated activity can still read the photo.
     */
    private var cameraFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cameraFile = savedInstanceState?.getString(CAMERA_FILE)?.let { File(it) }
        // On recreation the pick is already under way; launching it again would open a second
        // camera or gallery, and the answer comes through onActivityResult instead.
        if (savedInstanceState != null) return
        // The option values equal the request codes. A missing option (-1) or any other value
        // cancels at once.
        when (intent.getIntExtra(INTENT_IMAGE_PICKER_OPTION, -1)) {
            REQUEST_IMAGE_CAPTURE -> takeCameraImage()
            REQUEST_GALLERY_IMAGE -> chooseImageFromGallery()
            else -> cancel()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(CAMERA_FILE, cameraFile?.path)
    }

    private fun takeCameraImage() {
        val file = newCacheFile(this)
        cameraFile = file
        // The camera app gets a content Uri for the private cache file from FileProvider under
        // this authority, together with a write grant.
        val output = FileProvider.getUriForFile(this, "$packageName.provider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, output)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)
    }

    private fun chooseImageFromGallery() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, REQUEST_GALLERY_IMAGE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val source = when {
            resultCode != Activity.RESULT_OK -> null
            // The photo is read from the file passed as EXTRA_OUTPUT, not from data.
            requestCode == REQUEST_IMAGE_CAPTURE -> cameraFile?.let { Uri.fromFile(it) }
            requestCode == REQUEST_GALLERY_IMAGE -> data?.data
            else -> null
        }
        if (source == null) cancel() else cropAndReturn(source)
    }

    /**
     * Cuts the largest centred part of the requested ratio (when the ratio is locked), writes it as
     * a JPEG in the cache and shrinks that file before handing it back.
     */
    private fun cropAndReturn(source: Uri) {
        // A stream that can't be opened, or bytes that don't decode, give null and cancel.
        val bitmap = contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it) }
        if (bitmap == null) {
            cancel()
            return
        }
        var cropped: Bitmap = bitmap
        if (intent.getBooleanExtra(INTENT_LOCK_ASPECT_RATIO, false)) {
            val ratioX = intent.getIntExtra(INTENT_ASPECT_RATIO_X, 1)
            val ratioY = intent.getIntExtra(INTENT_ASPECT_RATIO_Y, 1)
            // Takes the widest centred piece the ratio allows. For a 4000x3000 picture at 1:1,
            // width = min(4000, 3000) = 3000 and height = 3000, cut from x = 500. For 16:9 on
            // 3000x4000, width = 3000, height = 1687 and y = 1156.
            val width = minOf(bitmap.width, bitmap.height * ratioX / ratioY)
            val height = width * ratioY / ratioX
            cropped = Bitmap.createBitmap(
                bitmap, (bitmap.width - width) / 2, (bitmap.height - height) / 2, width, height
            )
        }
        val file = newCacheFile(this)
        FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Deletes the camera original once the crop is saved. For gallery picks cameraFile is
        // null, so nothing is deleted.
        cameraFile?.takeIf { it != file }?.delete()
        val uri = Uri.fromFile(file)
        // The task compares the file's length in bytes with its limit.
        ResizeImageTask(MAX_IMAGE_BYTES) {
            // The result is set only when the task calls back, with the Uri of the file it was
            // given.
            setResult(Activity.RESULT_OK, Intent().putExtra("path", uri))
            finish()
        }.execute(uri)
    }

    private fun cancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    companion object {
        const val INTENT_IMAGE_PICKER_OPTION = "image_picker_option"
        const val INTENT_ASPECT_RATIO_X = "aspect_ratio_x"
        const val INTENT_ASPECT_RATIO_Y = "aspect_ratio_Y"
        const val INTENT_LOCK_ASPECT_RATIO = "lock_aspect_ratio"
        const val REQUEST_IMAGE_CAPTURE = 0
        const val REQUEST_GALLERY_IMAGE = 1
        private const val CAMERA_FILE = "camera_file"
        private const val MAX_IMAGE_BYTES = 1024 * 1024
        private const val CACHE_FOLDER = "camera"

        fun showImagePickerOptions(context: Context, listener: PickerOptionListener) {
            AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.lbl_set_profile_photo))
                .setItems(
                    arrayOf(
                        context.getString(R.string.lbl_take_camera_picture),
                        context.getString(R.string.lbl_choose_from_gallery)
                    )
                ) { _, which ->
                    if (which == 0) listener.onTakeCameraSelected() else listener.onChooseGallerySelected()
                }
                .show()
        }

        /** Deletes the pictures that earlier picks left in the cache. */
        fun clearCache(context: Context) {
            // listFiles gives null when the folder was never made, and then nothing happens.
            File(context.cacheDir, CACHE_FOLDER).listFiles()?.forEach { it.delete() }
        }

        private fun newCacheFile(context: Context): File {
            val folder = File(context.cacheDir, CACHE_FOLDER)
            folder.mkdirs()
            // The millisecond time plus nanoTime gives each new file a distinct name, such as the
            // camera file and its crop.
            return File(folder, "${System.currentTimeMillis()}_${System.nanoTime()}.jpg")
        }
    }
}
