/*
 * Lets the user pick a fundraiser start date and an optional end date on a calendar screen, then
 * stores the chosen dates in the shared CreateFundraiserCache. Tapping a date field opens the
 * calendar with request code 1 for the start date or 2 for the end date. onActivityResult then
 * updates the text view, the cache and the Next button, and notifies the listener. onDataChanged
 * works the other way, refreshing the views from the cache.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.util.Date
import kotlinx.android.synthetic.main.fragment_fundraiser_start_end_date.view.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.ui.activity.calendar.CalendarActivity
import net.fenvidor.c4p.ui.activity.fundraisers.CreateFundraiserCache

class FundraiserStartAndEndDateFragment : CreateFundraiserBaseFragment() {
    /**
     * Holds the last end date parsed from a calendar result; the local date in the start-date
     * handler shadows it.
     */
    var date: Date? = null

    companion object {
        const val TAG = "FundraiserStartAndEndDateFragment"
        
        fun newInstance() = FundraiserStartAndEndDateFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_fundraiser_start_end_date, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().btnNext.setOnClickListener {
            listener?.onNext()
        }
        // This call must come after setOnClickListener, because attaching a click listener makes a
        // view clickable again.
        disableButton()
        isEnable = false
        requireView().ivClear.visibility = View.GONE
        // Clears only the end date, setting expiredDate to null; the Next button is not rechecked
        // because the end date never affects it.
        requireView().ivClear.setOnClickListener {
            requireView().tvEndDate.text = ""
            CreateFundraiserCache.data.expiredDate = null
            requireView().ivClear.visibility = View.GONE
        }
        requireView().tvStartDate.setOnClickListener {
            val calendarIntent = Intent(activity, CalendarActivity::class.java)
            val date = Utils.showDateFromReturnBackUp(requireView().tvStartDate.text.toString())
            val endDate = Utils.showDateFromReturnBackUp(requireView().tvEndDate.text.toString())
            calendarIntent.putExtra("date", date)
            calendarIntent.putExtra("endDate", endDate)
            startActivityForResult(calendarIntent, 1)
        }
        requireView().tvEndDate.setOnClickListener {
            val calendarIntent = Intent(activity, CalendarActivity::class.java)
            val value = Utils.showDateFromReturnBackUp(requireView().tvStartDate.text.toString())
            val endDateValue = Utils.showDateFromReturnBackUp(requireView().tvEndDate.text.toString())
            // Only non-INDIVIDUAL fundraisers pass the start date as a startDate extra.
            if (CreateFundraiserCache.data.type != "INDIVIDUAL")
                calendarIntent.putExtra("startDate", value)

            calendarIntent.putExtra("deselect", true)
            // Opens the calendar on the later of the two dates, using the current time for any
            // date that does not parse. With a start of 1 March and an end of 20 March, the end
            // value is sent. An unparseable end set against a past start also sends the end value.
            val startDate = Utils.dateFromString(endDateValue) ?: Date()
            calendarIntent.putExtra("date", if (startDate > (Utils.dateFromString(value) ?: Date())) endDateValue else value)

            startActivityForResult(calendarIntent, 2)
        }

    }

    private var isEnable: Boolean = false
    private fun enableButton() {
        requireView().btnNext.alpha = 1f
        requireView().btnNext.isClickable = true
        requireView().btnNext.isFocusable = true
    }

    private fun disableButton() {
        requireView().btnNext.alpha = 0.3f
        requireView().btnNext.isClickable = false
        requireView().btnNext.isFocusable = false
    }


    /**
     * Sets both fields and both cache dates to empty strings, and leaves the clear icon and the
     * Next button unchanged.
     */
    fun clearDate() {
        requireView().tvStartDate.text = ""
        requireView().tvEndDate.text = ""
        CreateFundraiserCache.data.startDate = ""
        CreateFundraiserCache.data.expiredDate = ""
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val dateString = data?.getStringExtra("date") ?: ""

            requireView().tvStartDate.text = Utils.showDateFromReturnCalendarActivity(dateString)

            // Parses the displayed text back into a Date; the !! throws if that round trip gives
            // null.
            val date = Utils.dateFromString(
                    Utils.showDateFromReturnBackUp(requireView().tvStartDate.text.toString())
            )!!

            CreateFundraiserCache.data.startDate = Utils.apiStringFromDate(date)
            
            checkFormComplete()
            listener?.onDataChanged()
        }

        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            val dateString = data?.getStringExtra("date") ?: ""

            // This placeholder date stands for no end date
            if (dateString == "31/12/0002") {
                requireView().tvEndDate.text = ""
            } else {
                // A null from the conversion is shown as empty text, which the next check treats
                // as having no end date.
                requireView().tvEndDate.text = Utils.showDateFromReturnCalendarActivity(dateString) ?: ""
            }

            // An empty field, from either the placeholder or a failed conversion, clears
            // expiredDate and hides the icon; otherwise the date is parsed, cached and the icon is
            // shown.
            if (requireView().tvEndDate.text.isEmpty()) {
                CreateFundraiserCache.data.expiredDate = null
                requireView().ivClear.visibility = View.GONE
            } else {
                date = Utils.dateFromString(
                        Utils.showDateFromReturnBackUp(requireView().tvEndDate.text.toString())
                )!!

                CreateFundraiserCache.data.expiredDate = Utils.apiStringFromDate(date!!)
                requireView().ivClear.visibility = View.VISIBLE
            }

            checkFormComplete()
            listener?.onDataChanged()
        }
    }

    fun checkFormComplete() {
        if (isFormCompleted()) {
            enableButton()
        } else {
            disableButton()
        }
    }

    /**
     * INDIVIDUAL fundraisers always count as complete; the others need non-empty start-date text.
     */
    private fun isFormCompleted(): Boolean {
        if (CreateFundraiserCache.data.type == "INDIVIDUAL")
            return true

        return requireView().tvStartDate.text.toString().isNotEmpty()
    }

    override fun onDataChanged() {
        if (CreateFundraiserCache.data.type == "INDIVIDUAL")
            requireView().lnStartDate.visibility = View.GONE
        else
            requireView().lnStartDate.visibility = View.VISIBLE

        // The text is rewritten only when the formatted cache date differs from what is shown, and
        // the !! throws if the stored string does not parse. An empty string matches neither
        // branch and leaves the field untouched.
        if (CreateFundraiserCache.data.startDate != null && CreateFundraiserCache.data.startDate!!.isNotEmpty()) {
            if (requireView().tvStartDate.text.toString() != Utils.convertStringDateWithPatternUS(Utils.dateFromApiString(CreateFundraiserCache.data.startDate!!)!!))
                requireView().tvStartDate.text = Utils.convertStringDateWithPatternUS(Utils.dateFromApiString(CreateFundraiserCache.data.startDate!!)!!)
        }

        if (CreateFundraiserCache.data.startDate == null)
            requireView().tvStartDate.text = ""

        if (CreateFundraiserCache.data.expiredDate != null && CreateFundraiserCache.data.expiredDate!!.isNotEmpty()) {
            if (requireView().tvEndDate.text.toString() != Utils.convertStringDateWithPatternUS(Utils.dateFromApiString(CreateFundraiserCache.data.expiredDate!!)!!)) {
                requireView().tvEndDate.text = Utils.convertStringDateWithPatternUS(Utils.dateFromApiString(CreateFundraiserCache.data.expiredDate!!)!!)
                // The clear icon is shown only when the text changes here; if the text already
                // matched, the icon's visibility stays as it was.
                requireView().ivClear.visibility = View.VISIBLE
            }
        }

        if (CreateFundraiserCache.data.expiredDate == null) {
            requireView().tvEndDate.text = ""
            requireView().ivClear.visibility = View.GONE
        }

        // Finally re-evaluates the Next button against the refreshed fields.
        checkFormComplete()
    }
}
