/*
 * Checks the photo editor through the static EditImagesActivity.photos list, which the screen
 * reads on start and writes back to; a trailing null is the add cell. The test removes a photo,
 * picks one through the gallery option with a result sent by receiveResult, and expects the picked
 * Uri just before the add cell.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import kotlinx.android.synthetic.main.activity_edit_images.*
import net.fenvidor.c4p.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The review page's photo editor: remove a photo, add one from the gallery, hand the list back. */
@RunWith(RobolectricTestRunner::class)
class EditImagesActivityTest {

    @After
    fun tearDown() = stopKoin()

    @Test
    fun removedAndAddedPhotosGoBackWithTheAddCellLast() {
        val first = Uri.parse("file:///photos/first.jpg")
        val second = Uri.parse("http://127.0.0.1/files/f2?id=f2")
        // The list is set before the activity is built, and the trailing null, the add cell, must
        // stay last.
        EditImagesActivity.photos = mutableListOf(first, second, null)
        val screen = Robolectric.buildActivity(EditImagesActivity::class.java).setup().get()
        // Idling lets the RecyclerView bind its rows so findViewHolderForAdapterPosition finds
        // them.
        shadowOf(Looper.getMainLooper()).idle()

        // a tap on a photo shows its delete button's action, a tap on that removes the photo
        val photo = screen.rvEditImages.findViewHolderForAdapterPosition(0)!!.itemView
        photo.performClick()
        photo.findViewById<android.view.View>(R.id.ivDeleteImage).performClick()
        // Removing the first photo leaves [second, null], so the add cell moves to position 1.
        assertEquals(listOf(second, null), EditImagesActivity.photos)

        // the add cell opens the picker's options; the gallery's picture takes the add cell's place
        shadowOf(Looper.getMainLooper()).idle()
        screen.rvEditImages.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(ImagePickerActivity.REQUEST_GALLERY_IMAGE,
            picker.intent.getIntExtra(ImagePickerActivity.INTENT_IMAGE_PICKER_OPTION, -1))
        val picked = Uri.parse("file:///cache/picked.jpg")
        // receiveResult delivers RESULT_OK with the picked Uri under path, as the picker's reply
        // would.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("path", picked))

        screen.tvDone.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The picked Uri goes in before the null add cell, giving [second, picked, null].
        assertEquals(listOf(second, picked, null), EditImagesActivity.photos)
    }
}
