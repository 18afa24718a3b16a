/*
 * A full-screen list picker in which each string in data becomes a row through
 * SelectionDialogAdapter, and the title fills the header. A row tap reports its position and text
 * to the listener and dismisses. The cancel button or a tap on the root view reports a cancel and
 * dismisses.
 */
package net.fenvidor.c4p.common.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.fenvidor.c4p.R

class SelectionDialog(context: Context,
                      themeResId: Int = R.style.FullScreenDialogStyle,
                      data: List<String>,title:String)
    : Dialog(context, themeResId) {

    interface Listener{
        fun onSelectionDialogSelected(position: Int, value: String)
        fun onSelectionDialogCanceled()
    }

    var listener: Listener? = null

    init {
        val view = LayoutInflater
                .from(context)
                .inflate(R.layout.dialog_fundraisers_type, null)
        val recyclerView = view.findViewById<RecyclerView>(R.id.fundDialogRv)
        val tvTitle =view.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text =title
        val adapter = SelectionDialogAdapter(data)

        with(recyclerView) {
            isNestedScrollingEnabled = false
            // Rows form one vertical column, and nested scrolling is off so the list does not pass
            // its scrolling to a parent.
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            // The this. prefix is needed because the local adapter shadows the RecyclerView
            // property inside with.
            this.adapter = adapter
        }

        view.findViewById<LinearLayout>(R.id.btnCancel).setOnClickListener {
            listener?.onSelectionDialogCanceled()
            dismiss()
        }
        // Taps on the background that no child consumes also count as a cancel.
        view.setOnClickListener {
            listener?.onSelectionDialogCanceled()
            dismiss()
        }
        setContentView(view)
        window?.attributes?.windowAnimations = R.style.DialogAnimation
        // Set during construction, so the adapter's lateinit listener is ready before any row can
        // be tapped.
        adapter.setOnItemClickListener(object : SelectionDialogAdapter.OnItemClickListener {
            override fun onClick(position: Int, value: String) {
                listener?.onSelectionDialogSelected(position, value)
                dismiss()
            }
        })
    }
}
