/*
 * Shrinks an image file in place until its size on disk is at most sizeInBytes, then passes the
 * result to a callback on the main thread. Each pass scales the bitmap to 90% of its width and
 * height, rewrites the file as JPEG at quality 90, and checks the file's length again.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

class ResizeImageTask(
    private val sizeInBytes: Int,
    private val callback: (Boolean) -> Unit
) : AsyncTask<Uri, Void, Boolean>() {

    override fun doInBackground(vararg params: Uri): Boolean {
        val imgUri = params.first()
        val option = BitmapFactory.Options()
        var bitmap = BitmapFactory.decodeFile(imgUri.path, option)
        Log.i("RESIZE_BITMAP", "Size: ${File(imgUri.path).length()}")
        Log.i("RESIZE_BITMAP", "W:H = (${bitmap.width}, ${bitmap.height})")

        // Shrink by 10% per pass until the file fits the limit
        while (File(imgUri.path).length() > sizeInBytes) {
            bitmap = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * 0.9).toInt(),
                (bitmap.height * 0.9).toInt(),
                false
            )
            BufferedOutputStream(FileOutputStream(File(imgUri.path))).use { bos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos)
            }
            Log.i(
                "RESIZE_BITMAP",
                "Resized to: ${File(imgUri.path).length()}. W:H = (${bitmap.width}, ${bitmap.height})"
            )
        }
        bitmap.recycle()
        // Returns true on every path that reaches this line.
        return true
    }

    override fun onPostExecute(result: Boolean) {
        // run on Main thread
        callback(result)
    }
}
