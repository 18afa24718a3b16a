/*
 * Checks that ImagePickerActivity, asked for a gallery image with a locked 16:9 ratio, starts an
 * ACTION_PICK request and accepts a file returned by it. It then crops the picture and finishes
 * with RESULT_OK and the cropped file's Uri in the "path" extra. Native graphics mode is set so
 * that bitmaps are really encoded and decoded and the crop's size can be measured.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagePickerActivityTest {

    @After
    fun tearDown() = stopKoin()

    @Test
    fun galleryPictureComesBackCroppedToTheLockedRatio() {
        val context = RuntimeEnvironment.getApplication()
        // A blank 400×400 PNG in the cache directory is the picture the gallery hands back.
        val picked = File(context.cacheDir, "picked.png")
        picked.outputStream().use {
            Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val intent = Intent(context, ImagePickerActivity::class.java)
            .putExtra(ImagePickerActivity.INTENT_IMAGE_PICKER_OPTION, ImagePickerActivity.REQUEST_GALLERY_IMAGE)
            .putExtra(ImagePickerActivity.INTENT_LOCK_ASPECT_RATIO, true)
            .putExtra(ImagePickerActivity.INTENT_ASPECT_RATIO_X, 16)
            .putExtra(ImagePickerActivity.INTENT_ASPECT_RATIO_Y, 9)
        val activity = Robolectric.buildActivity(ImagePickerActivity::class.java, intent).setup().get()

        // setup() has already launched the gallery request; its own intent is passed back to
        // receiveResult so the result matches that request.
        val gallery = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, gallery.intent.action)
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // Cropping finishes asynchronously, so the looper is pumped until the activity finishes or
        // 10 s pass.
        val deadline = System.currentTimeMillis() + 10_000
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val path = shadowOf(activity).resultIntent.getParcelableExtra<Uri>("path")!!
        val cropped = BitmapFactory.decodeFile(path.path)
        // The full width is kept and the height is cut to the ratio: 400 × 9 / 16 = 225.
        assertEquals(400, cropped.width)
        assertEquals(225, cropped.height)
    }
}
