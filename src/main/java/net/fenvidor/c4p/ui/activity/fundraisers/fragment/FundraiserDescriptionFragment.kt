/*
 * Edits the description and story text of a fundraiser being created, storing each text change in
 * the shared CreateFundraiserCache.data and notifying listener after every change. The Next button
 * is dimmed and made non-clickable until at least one field has non-blank text, and that check
 * runs again after every edit and every refresh. When onDataChanged is called, the fragment
 * relabels and shows or hides fields according to the cached type, then copies the cached text
 * back into the fields.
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

class FundraiserDescriptionFragment : CreateFundraiserBaseFragment() {

    companion object {

        const val TAG = "FundraiserDescriptionFragment"

        fun newInstance(): FundraiserDescriptionFragment {
            return FundraiserDescriptionFragment()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_fundraiser_description, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // The click listener is attached before the first checkFormComplete because setting a
        // click listener makes a view clickable again, which would undo a disabled state.
        requireView().findViewById<LinearLayout>(R.id.btnNext).setOnClickListener(object:
            View.OnClickListener {
            override fun onClick(view: View?) {
                listener?.onNext()
            }
        })


        // Sets the starting button state from whatever text the fields hold when the view is
        // created.
        checkFormComplete()


        requireView().findViewById<LinearLayout>(R.id.viewDesc).findViewWithTag<EditText>("EditText")
            .addTextChangedListener(object: TextWatcher {

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    // Stores the whole current text rather than the change, so the cache matches
                    // the field after every edit.
                    CreateFundraiserCache.data.description = s.toString()

                    checkFormComplete()

                    listener?.onDataChanged()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun afterTextChanged(s: Editable?) {

                }

            })

        // Works like the description watcher, but for the story field, and writes to ourStory
        // instead.
        requireView().findViewById<LinearLayout>(R.id.viewStory).findViewWithTag<EditText>("EditText")
            .addTextChangedListener(object: TextWatcher {

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    CreateFundraiserCache.data.ourStory = s.toString()

                    checkFormComplete()

                    listener?.onDataChanged()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun afterTextChanged(s: Editable?) {

                }

            })
    }



    /**
     * When both fields are blank, the Next button drops to 0.3 alpha and stops taking clicks and
     * focus; otherwise it goes back to full opacity.
     */
    private fun checkFormComplete() {

        if (isFormCompleted()) {
            enableButton()
        } else {
            disableButton()
        }
    }

    // The form counts as complete once either the description or the story has text.
    private fun isFormCompleted(): Boolean {

        if (requireView().findViewById<LinearLayout>(R.id.viewDesc).findViewWithTag<EditText>("EditText")
                .text.toString().isBlank() &&
            requireView().findViewById<LinearLayout>(R.id.viewStory).findViewWithTag<EditText>("EditText")
                .text.toString().isBlank()
        ) {

            // Example: with description "   " and an empty story, both are blank, so Next stays
            // disabled; typing one letter in either field enables it.
            return false
        }



        return true
    }

    private fun enableButton() {

        requireView().findViewById<LinearLayout>(R.id.btnNext).alpha = 1f
        requireView().findViewById<LinearLayout>(R.id.btnNext).isClickable = true
        requireView().findViewById<LinearLayout>(R.id.btnNext).isFocusable = true
    }

    private fun disableButton() {

        requireView().findViewById<LinearLayout>(R.id.btnNext).alpha = 0.3f
        requireView().findViewById<LinearLayout>(R.id.btnNext).isClickable = false
        requireView().findViewById<LinearLayout>(R.id.btnNext).isFocusable = false
    }

    override fun onDataChanged() {

        // Charity fundraisers relabel the first field as a mission statement and show the story
        // field with its charity requirement note. Any other type uses the description title as
        // both label and hint, hides the story field and shows the two requirement labels.
        if (CreateFundraiserCache.data.type == "CHARITY") {
            requireView().findViewById<LinearLayout>(R.id.viewDesc).findViewWithTag<TextView>("TextView_Title")
                .text = getString(R.string.mission_statement)
            requireView().findViewById<LinearLayout>(R.id.viewDesc).findViewWithTag<EditText>("EditText")
                .hint = getString(R.string.mission_statement_hint)

            requireView().findViewById<TextView>(R.id.tvCharityRequire).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.viewStory).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.tvRequire1).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.tvRequire2).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.viewDesc).findViewWithTag<TextView>("TextView_Title")
                .text = getString(R.string.description_title)
            requireView().findViewById<LinearLayout>(R.id.viewDesc).findViewWithTag<EditText>("EditText")
                .hint = getString(R.string.description_title)

            requireView().findViewById<TextView>(R.id.tvCharityRequire).visibility = View.INVISIBLE
            requireView().findViewById<LinearLayout>(R.id.viewStory).visibility = View.INVISIBLE

            requireView().findViewById<TextView>(R.id.tvRequire1).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvRequire2).visibility = View.VISIBLE
        }

        // Text is rewritten only when it differs from the cache, with a null cache value treated
        // as empty. setText fires the watcher, which writes the cache again and calls
        // listener.onDataChanged, so writing every time would notify the host on every refresh.
        if (requireView().findViewById<LinearLayout>(R.id.viewDesc).findViewWithTag<EditText>("EditText")
                .text.toString() != CreateFundraiserCache.data.description ?: "") {

            requireView().findViewById<LinearLayout>(R.id.viewDesc).findViewWithTag<EditText>("EditText")
                .setText(CreateFundraiserCache.data.description ?: "")
        }

        if (requireView().findViewById<LinearLayout>(R.id.viewStory).findViewWithTag<EditText>("EditText")
                .text.toString() != CreateFundraiserCache.data.ourStory ?: "") {

            requireView().findViewById<LinearLayout>(R.id.viewStory).findViewWithTag<EditText>("EditText")
                .setText(CreateFundraiserCache.data.ourStory ?: "")
        }

        // Runs last so the button matches the text just restored from the cache.
        checkFormComplete()
    }

}
