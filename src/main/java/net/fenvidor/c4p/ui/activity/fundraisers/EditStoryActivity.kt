/*
 * Lets the user edit a story text: the field is prefilled from the "ourStory" extra, Done returns
 * the text under "storyInput" with result code 111, and Back closes without setting any result.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.content.Intent
import android.os.Bundle

import kotlinx.android.synthetic.main.activity_edit_story.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity

class EditStoryActivity : BaseActivity() {
    private val RESULT_CODE = 111
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_story)
        addClickEvent()
        val intent = intent
        val story = intent?.getStringExtra("ourStory") ?: ""
        etStory.setText(story)
        // Puts the cursor after the last character, so typing continues at the end of the
        // prefilled story.
        etStory.setSelection(etStory.length())
    }

    private fun addClickEvent() {
        ivBack.setOnClickListener {
            finish()
        }

        tvDone.setOnClickListener {
            var intent = Intent()
            intent.putExtra("storyInput", etStory.text.toString())
            // The caller gets 111 as the resultCode, not RESULT_OK, so it has to check for this
            // value.
            setResult(RESULT_CODE, intent)
            finish()
        }
    }
}
