/*
 * Collects the location step of fundraiser creation: address, area served, city, state and ZIP
 * code. Each field's TextWatcher copies its text into the shared CreateFundraiserCache.data,
 * rechecks completeness and notifies the listener. onDataChanged works the other way: it shows or
 * hides the area-served row by fundraiser type and writes cached values back into fields that
 * differ. Completeness decides whether the Next button can be tapped, and a tap forwards to
 * listener.onNext. Every view is looked up through requireView() on each access, so these methods
 * assume the fragment's view already exists.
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
import net.fenvidor.c4p.ui.activity.fundraisers.CreateFundraiserCache

class FundraiserSubDescriptionFragment : CreateFundraiserBaseFragment() {

    companion object {
        const val TAG = "FundraiserSubDescriptionFragment"

        fun newInstance() = FundraiserSubDescriptionFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_fundraiser_sub_description, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The button's clickability, set by enableButton and disableButton, decides whether a tap
        // reaches this listener.
        requireView().findViewById<LinearLayout>(R.id.btnNext).setOnClickListener {
            listener?.onNext()
        }
        // Each input row is a LinearLayout holding an EditText tagged "EditText"
        requireView().findViewById<LinearLayout>(R.id.viewAddress).findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Runs on every keystroke. Completeness is checked first from the field contents, then
            // the new text is stored in the cache and the listener is told. The watchers below
            // follow the same pattern, each for its own field and cache property.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkFormComplete()
                CreateFundraiserCache.data.address = s.toString()
                listener?.onDataChanged()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        requireView().findViewById<LinearLayout>(R.id.viewAreaServed).findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkFormComplete()
                CreateFundraiserCache.data.areaServed = s.toString()
                listener?.onDataChanged()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        requireView().findViewById<LinearLayout>(R.id.viewCity).findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkFormComplete()
                CreateFundraiserCache.data.city = s.toString()
                listener?.onDataChanged()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        requireView().findViewById<LinearLayout>(R.id.viewState).findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkFormComplete()
                CreateFundraiserCache.data.state = s.toString()
                listener?.onDataChanged()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        requireView().findViewById<LinearLayout>(R.id.viewZipCode).findViewWithTag<EditText>("EditText").addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkFormComplete()
                CreateFundraiserCache.data.zipCode = s.toString()
                listener?.onDataChanged()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Brings this page in line with CreateFundraiserCache.data, then rechecks completeness,
     * because a changed type or a value written back into a field can change the result.
     */
    override fun onDataChanged() {
        // The area served field is only shown for charity fundraisers
        if (CreateFundraiserCache.data.type == "CHARITY") {
            requireView().findViewById<LinearLayout>(R.id.viewAreaServed).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvAreaServedOptional).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.viewAreaServed).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvAreaServedOptional).visibility = View.GONE
        }
        // Elvis binds tighter than !=, so a null cached address is compared as an empty string.
        // setText would fire the watcher above, which writes the cache and calls
        // listener?.onDataChanged again. Skipping fields that already match stops that echo and
        // leaves the cursor where it is.
        if (requireView().findViewById<LinearLayout>(R.id.viewAddress).findViewWithTag<EditText>("EditText").text.toString() != CreateFundraiserCache.data.address ?: "") {
            requireView().findViewById<LinearLayout>(R.id.viewAddress).findViewWithTag<EditText>("EditText").setText(CreateFundraiserCache.data.address)
        }
        if (requireView().findViewById<LinearLayout>(R.id.viewCity).findViewWithTag<EditText>("EditText").text.toString() != CreateFundraiserCache.data.city ?: "") {
            requireView().findViewById<LinearLayout>(R.id.viewCity).findViewWithTag<EditText>("EditText").setText(CreateFundraiserCache.data.city)
        }
        if (requireView().findViewById<LinearLayout>(R.id.viewState).findViewWithTag<EditText>("EditText").text.toString() != CreateFundraiserCache.data.state ?: "") {
            requireView().findViewById<LinearLayout>(R.id.viewState).findViewWithTag<EditText>("EditText").setText(CreateFundraiserCache.data.state)
        }
        if (requireView().findViewById<LinearLayout>(R.id.viewAreaServed).findViewWithTag<EditText>("EditText").text.toString() != CreateFundraiserCache.data.areaServed ?: "") {
            requireView().findViewById<LinearLayout>(R.id.viewAreaServed).findViewWithTag<EditText>("EditText").setText(CreateFundraiserCache.data.areaServed)
        }
        if (requireView().findViewById<LinearLayout>(R.id.viewZipCode).findViewWithTag<EditText>("EditText").text.toString() != CreateFundraiserCache.data.zipCode ?: "") {
            requireView().findViewById<LinearLayout>(R.id.viewZipCode).findViewWithTag<EditText>("EditText").setText(CreateFundraiserCache.data.zipCode)
        }
        // Called last so the button state reflects both the visibility change and any text just
        // written back.
        checkFormComplete()
    }

    /**
     * Called from every watcher and from onDataChanged, so the button always follows the latest
     * field contents.
     */
    private fun checkFormComplete() {
        if (isFormCompleted()) {
            enableButton()
        } else {
            disableButton()
        }
    }

    /**
     * Reads the EditText contents, not the cache. For any type other than INDIVIDUAL, address,
     * city, state and ZIP must be non-blank after trimming. Area served is never checked, so it
     * stays optional even when shown.
     */
    private fun isFormCompleted(): Boolean {
        // Individual fundraisers don't require an address
        if (CreateFundraiserCache.data.type == "INDIVIDUAL") return true

        if (requireView().findViewById<LinearLayout>(R.id.viewAddress).findViewWithTag<EditText>("EditText").text.trim().isEmpty()) return false
        if (requireView().findViewById<LinearLayout>(R.id.viewCity).findViewWithTag<EditText>("EditText").text.trim().isEmpty()) return false
        if (requireView().findViewById<LinearLayout>(R.id.viewState).findViewWithTag<EditText>("EditText").text.trim().isEmpty()) return false
        if (requireView().findViewById<LinearLayout>(R.id.viewZipCode).findViewWithTag<EditText>("EditText").text.trim().isEmpty()) return false
        // Trimmed length is used, so "1234 " has length 4 and fails, while " 12345" has length 5
        // and passes.
        if (requireView().findViewById<LinearLayout>(R.id.viewZipCode).findViewWithTag<EditText>("EditText").text.trim().length < 5) return false

        return true
    }

    /**
     * Only alpha, clickability and focusability change here. isEnabled is not touched on this
     * page.
     */
    private fun enableButton() {
        requireView().findViewById<LinearLayout>(R.id.btnNext).alpha = 1f
        requireView().findViewById<LinearLayout>(R.id.btnNext).isClickable = true
        requireView().findViewById<LinearLayout>(R.id.btnNext).isFocusable = true
    }

    /**
     * An alpha of 0.3 gives the dimmed look. Turning off clickable is what stops taps from
     * reaching onNext.
     */
    private fun disableButton() {
        requireView().findViewById<LinearLayout>(R.id.btnNext).alpha = 0.3f
        requireView().findViewById<LinearLayout>(R.id.btnNext).isClickable = false
        requireView().findViewById<LinearLayout>(R.id.btnNext).isFocusable = false
    }

}
