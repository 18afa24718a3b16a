/*
 * Lets the user pick a birthday in a date picker and sends it to the profile view model. onCreate
 * shows the stored profile birthday and seeds the shared calendar from it, or from the epoch when
 * none is stored. Picking a date updates the calendar, the birthday string and the label, and
 * reveals the submit button that onStart hides. Submitting sends the yyyy-MM-dd string to
 * updateBirthDay, and a success event closes the screen.
 */
package net.fenvidor.c4p.ui.activity.profile

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.local.GlobalStorage

import org.koin.androidx.viewmodel.ext.android.viewModel

class UpdateBirthDayActivity : BaseActivity() {
    private val mViewModel: UpdateProfileViewModel by viewModel()
    /**
     * Holds the date as yyyy-MM-dd and stays empty until a stored or picked date sets it.
     */
    var birthday:String = ""
    val myCalendar: Calendar =  Calendar.getInstance()
    @SuppressLint("SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_birthday)
        bindViewModel()
        GlobalStorage.profile?.let { profile ->
            if (!profile.birthday.isNullOrEmpty()) {
                var text = findViewById<TextView>(R.id.etBirthDay)
                // substring(0,10) keeps the leading date part, so "1990-05-21T..." becomes
                // "1990-05-21" and is shown as "05/21/1990"; the stored value needs at least ten
                // characters.
                text.text = parseFormatDate(profile.birthday!!.substring(0,10))
                birthday = profile.birthday!!.substring(0,10)
            }
        }
        if (birthday.isNotEmpty()){
            var date : Date = SimpleDateFormat("yyyy-MM-dd").parse(birthday)
            myCalendar.time = date
        }else{
            // With no birthday, the picker opens on the epoch date in the device time zone.
            myCalendar.time = Date(0)
        }
    }

    override fun onStart() {
        super.onStart()


        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            back()
        }

        findViewById<ImageView>(R.id.ivClearFirst).setOnClickListener {

            val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                myCalendar.set(Calendar.YEAR, year)
                // The picker's month is zero-based like Calendar.MONTH, so it is stored unchanged.
                myCalendar.set(Calendar.MONTH, month)
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                updateLabel()
            }
            var dialog2 =  DatePickerDialog(
                this@UpdateBirthDayActivity,
                dateSetListener,myCalendar.get(Calendar.YEAR),myCalendar.get(Calendar.MONTH),myCalendar.get(Calendar.DAY_OF_MONTH)).apply {
                // Limits the picker to the current moment, so no future date can be chosen.
                datePicker.maxDate =  Date().time
            }
            dialog2.show()

        }


        findViewById<LinearLayout>(R.id.lnSubmit).setOnClickListener {
            mViewModel.updateBirthDay(birthday)
        }
        // This runs on every start, so the button stays hidden until a date is picked again.
        findViewById<LinearLayout>(R.id.lnSubmit).visibility = View.GONE
    }



    private fun bindViewModel() {
        mViewModel.loading.observe(this) {
            if (it) {
                showLoading()
            } else {
                hideLoading()
            }
        }

        mViewModel.error.observe(this) {
            this.showSimpleAlert(it.localizedMessage)
        }
        mViewModel.errorResId.observe(this) {
            this.showSimpleAlert(getString(it))
        }


        // Any emission closes the screen, and the subscription is held in disposeBag.
        disposeBag.add(mViewModel.isUpdateSuccess.subscribe {
            finish()
        })


    }



    internal fun updateLabel() {
        findViewById<LinearLayout>(R.id.lnSubmit).visibility = View.VISIBLE
        // Locale.US keeps the digits the same on every device locale.
        val sdf = SimpleDateFormat("yyyy-MM-dd",Locale.US)
        var newDate = sdf.format(myCalendar.time)
        birthday = newDate
       findViewById<TextView>(R.id.etBirthDay).text = parseFormatDate(sdf.format(myCalendar.time))

    }

    @SuppressLint("SimpleDateFormat")
    fun parseFormatDate(string: String): String {
        val date: Date = SimpleDateFormat("yyyy-MM-dd").parse(string)
        return SimpleDateFormat("MM/dd/yyyy").format(date)
    }
}
