/*
 * A transparent, untitled loading dialog stretched to full width. Back and outside taps cannot
 * dismiss it, so whoever shows it must dismiss it.
 */
package net.fenvidor.c4p.common.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.LinearLayout

import net.fenvidor.c4p.R

class LoadingDialog(context: Context) : Dialog(context, false, null as DialogInterface.OnCancelListener?) {
    init {
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.dialog_loading)

        window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
    }
}
