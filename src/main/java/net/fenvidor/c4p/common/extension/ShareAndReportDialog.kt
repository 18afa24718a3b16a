/*
 * Builds a full-screen dialog that lists share or report choices through ShareAndReportAdapter and
 * reports the outcome to an optional Listener. Picking a row calls onSelectionDialogSelected with
 * its position and label, while the cancel button or a tap on the root view calls
 * onSelectionDialogCanceled. Each path notifies first and then dismisses; with no listener set, it
 * only dismisses.
 */
package net.fenvidor.c4p.common.extension

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.fenvidor.c4p.R

class ShareAndReportDialog(context: Context, data: Array<String>, listImageResId: IntArray) : Dialog(context, R.style.FullScreenDialogStyle) {
    /**
     * Read only when a tap happens, so it can be assigned after the dialog is constructed.
     */
    var listener: Listener? = null

    init {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_share_and_report, null)
        val recyclerView = dialogView.findViewById<RecyclerView>(R.id.fundDialogRv)
        val adapter = ShareAndReportAdapter(context, data, listImageResId)
        // The list does not scroll with a parent, and its size is fixed because the item count
        // comes from the constructor's array.
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        val cancelButton = dialogView.findViewById<LinearLayout>(R.id.btnCancel)
        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener?.onSelectionDialogCanceled()
                dismiss()
            }
        })

        // Tapping outside the list cancels as well
        dialogView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener?.onSelectionDialogCanceled()
                dismiss()
            }
        })

        setContentView(dialogView)
        val window = window
        if (window != null) {
            val attr = window.attributes
            if (attr != null) {
                // Sets the enter and exit animation style on the window's current attributes.
                attr.windowAnimations = R.style.DialogAnimation
            }
        }

        adapter.setOnItemClickListener(object : ShareAndReportAdapter.OnItemClickListener {
            override fun onClick(position: Int, value: String) {
                listener?.onSelectionDialogSelected(position, value)
                dismiss()
            }
        })
    }

    interface Listener {
        fun onSelectionDialogCanceled()
        fun onSelectionDialogSelected(position: Int, value: String)
    }
}
