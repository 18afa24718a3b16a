/*
 * Shows a full-screen success message that the user can only leave by entering a zip code. A text
 * watcher enables or dims the submit button as the field changes. Submit hands the text to the
 * listener, which callers assign after construction, and then dismisses.
 */
package net.fenvidor.c4p.common.dialog

import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import net.fenvidor.c4p.R

class CreateAccountSuccessDialog(context: Context, themeResId: Int = R.style.FullScreenDialogStyle, message: String) :
        Dialog(context, themeResId) {
    interface Listener{
        fun onSelectionDialogSubmit(zipCode:String)
        fun onSelectionDialogCanceled()
    }

    /**
     * Null until the caller sets it. Every callback uses a safe call, so with no listener set,
     * submit still dismisses.
     */
    var listener: Listener? = null
    init {
        val view = LayoutInflater
                .from(context)
                .inflate(R.layout.dialog_register_account_success, null)
        view.findViewById<TextView>(R.id.tvTitle).text = message
        view.findViewById<LinearLayout>(R.id.btnSubmit).setOnClickListener {
            // The field is looked up through the dialog rather than the inflated view. This works
            // because clicks only arrive after setContentView below has attached the layout. Only
            // non-empty text is submitted.
            if(findViewById<EditText>(R.id.etZipCode).text.toString().length >0) {
                listener?.onSelectionDialogSubmit(findViewById<EditText>(R.id.etZipCode).text.toString())
                dismiss()
            }
        }

        // Submit is only enabled for a five-digit numeric zip code
        view.findViewById<EditText>(R.id.etZipCode).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                // For example, "0213" fails the length check and "12a45" fails isNumeric, so both
                // leave the button disabled at 0.3 alpha, while "02134" enables it.
                if (isNumeric(findViewById<EditText>(R.id.etZipCode).text.toString()) && findViewById<EditText>(R.id.etZipCode).text.length ==5){
                    view.findViewById<LinearLayout>(R.id.btnSubmit).isEnabled = true
                    view.findViewById<LinearLayout>(R.id.btnSubmit).alpha = 1f
                }else{
                    view.findViewById<LinearLayout>(R.id.btnSubmit).isEnabled = false
                    view.findViewById<LinearLayout>(R.id.btnSubmit).alpha = 0.3f
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        setContentView(view)
        window?.attributes?.windowAnimations = R.style.DialogAnimation
        // Back press and outside taps cannot close it, so submit is the only way out.
        setCancelable(false)
    }

    /**
     * Parses the string as a Long. An empty string, letters or spaces throw NumberFormatException
     * and yield false.
     */
    fun isNumeric(str: String): Boolean {
        return try {
            str.toLong()
            true
        } catch (e: NumberFormatException) {
            false
        }
    }
}
