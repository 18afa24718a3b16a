/*
 * Lets the user edit a mission statement. The starting text comes from the "missionStatement"
 * extra (empty if absent) and is shown in an editable field. Done returns the edited text under
 * "missionStatementInput", while Back closes without setting a result.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.content.Intent
import android.os.Bundle

import kotlinx.android.synthetic.main.activity_mission_statement.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity

class MissionStatementActivity : BaseActivity() {
    /**
     * Passed to setResult in place of RESULT_OK, so the caller has to compare against 333.
     */
    private val RESULT_CODE = 333

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mission_statement)

        addClickEvent()

        // Get mission statement from intent
        val missionStatement = intent?.getStringExtra("missionStatement") ?: ""

        // Set it to the view
        etMissionStatement.setText(missionStatement)
        // Puts the cursor after the prefilled text so typing appends to it.
        etMissionStatement.setSelection(etMissionStatement.length())
    }

    private fun addClickEvent() {
        ivBack.setOnClickListener {
            finish()
        }

        tvDone.setOnClickListener {
            val intent = Intent()
            intent.putExtra("missionStatementInput", etMissionStatement.text.toString())
            setResult(RESULT_CODE, intent)
            finish()
        }
    }
}
