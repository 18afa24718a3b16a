/*
 * Collects the fundraiser title, a text step of fundraiser creation. The title field's watcher
 * stores any non-blank text in CreateFundraiserCache.data.name, notifies the listener and enables
 * Next, while blank text only disables Next. onDataChanged copies the cached name back into the
 * field when the two differ. The description line is filled from the stored profile's full name.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import net.fenvidor.c4p.R
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.ui.activity.fundraisers.CreateFundraiserCache

class FundraiserTitleFragment : CreateFundraiserBaseFragment() {

    companion object {
        const val TAG = "FundraiserTitleFragment"

        fun newInstance() = FundraiserTitleFragment()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_fundraiser_title, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Next starts disabled. Only the watcher enables it, once the field holds non-blank text,
        // whether typed or set by onDataChanged.
        disableButton()
        requireView().findViewById<EditText>(R.id.etTitle).isFocusable = true
        requireView().findViewById<LinearLayout>(R.id.btnNext).setOnClickListener {
            listener?.onNext()
        }
        requireView().findViewById<EditText>(R.id.etTitle).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Blank input such as "   " trims to empty and only disables Next, so the cache keeps
            // whatever name it held before.
            override fun afterTextChanged(fundraiserTitle: Editable?) {
                if (fundraiserTitle == null) throw NullPointerException()
                if (fundraiserTitle.trim().isNotEmpty()) {
                    CreateFundraiserCache.data.name = fundraiserTitle.toString()
                    listener?.onDataChanged()
                    enableButton()
                } else {
                    disableButton()
                }
            }
        })
        // The profile is read with a safe call, so a missing profile does not throw here.
        requireView().findViewById<TextView>(R.id.tvTitleDescribe).text = getString(R.string.describes_the_fundraiser, GlobalStorage.profile?.fullName)
    }

    override fun onDataChanged() {
        // A null cached name compares as an empty string. The guard keeps setText from firing the
        // watcher, which would store the name and notify the listener again when nothing changed.
        if (requireView().findViewById<EditText>(R.id.etTitle).text.toString() != (CreateFundraiserCache.data.name ?: "")) {
            requireView().findViewById<EditText>(R.id.etTitle).setText(CreateFundraiserCache.data.name ?: "")
        }
    }

    /**
     * Unlike the location page, this page also toggles isEnabled, alongside alpha, clickability
     * and focusability.
     */
    fun enableButton() {
        requireView().findViewById<LinearLayout>(R.id.btnNext).isEnabled = true
        requireView().findViewById<LinearLayout>(R.id.btnNext).alpha = 1f
        requireView().findViewById<LinearLayout>(R.id.btnNext).isClickable = true
        requireView().findViewById<LinearLayout>(R.id.btnNext).isFocusable = true
    }

    /**
     * Sets the same four properties as enableButton, with alpha lowered to 0.3.
     */
    fun disableButton() {
        requireView().findViewById<LinearLayout>(R.id.btnNext).isEnabled = false
        requireView().findViewById<LinearLayout>(R.id.btnNext).alpha = 0.3f
        requireView().findViewById<LinearLayout>(R.id.btnNext).isClickable = false
        requireView().findViewById<LinearLayout>(R.id.btnNext).isFocusable = false
    }
}
