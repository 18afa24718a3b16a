/*
 * Lets the user edit one block of text and hands it back to the calling screen. The initial text,
 * title and subtitle come from intent extras. A text watcher turns the done button on only while
 * the text isn't blank. Done returns the text as "descriptionInput" with result code 222, while
 * the back icon just finishes.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import kotlinx.android.synthetic.main.activity_description.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity

class DescriptionActivity : BaseActivity() {
    /**
     * The caller receives 222 as the result code, not RESULT_OK.
     */
    private val RESULT_CODE = 222

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_description)
        addClickEvent()

        etDescription.setText(intent?.getStringExtra("description").toString())
        // Places the cursor at the end of the prefilled text.
        etDescription.setSelection(etDescription.length())

        tvTitle.text = intent?.getStringExtra("title").toString()
        tvSubtitle.text = intent?.getStringExtra("subtitle").toString()
    }

    private fun addClickEvent() {
        ivBack.setOnClickListener {
            // Finishing without setResult leaves the caller with the default RESULT_CANCELED and
            // no data.
            finish()
        }

        tvDoneDescription.setOnClickListener {
            val intent = Intent()
            intent.putExtra("descriptionInput", etDescription.text.toString())
            // The result is set only on this path, so only an explicit done returns the edited
            // text.
            setResult(RESULT_CODE, intent)
            finish()
        }

        // The watcher is added to the view tagged "EditText" that is found through etDescription,
        // rather than to etDescription directly.
        etDescription.findViewWithTag<EditText>("EditText")
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // The done button is only active while the description isn't blank
                    if (s.toString().isNotBlank()) {
                        tvDoneDescription.alpha = 1.0f
                        tvDoneDescription.isClickable = true
                        tvDoneDescription.isFocusable = true
                    } else {
                        // The button is dimmed to 0.3 alpha and stops taking clicks; its listener
                        // stays attached and works again once the text is non-blank.
                        tvDoneDescription.alpha = 0.3f
                        tvDoneDescription.isClickable = false
                        tvDoneDescription.isFocusable = false
                    }
                }
            })
    }
}
