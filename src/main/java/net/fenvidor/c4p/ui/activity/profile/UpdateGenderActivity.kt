/*
 * Lets the user pick one of three gender values from tappable rows, sends it through
 * UpdateProfileViewModel and closes the screen once the view model reports success. onCreate
 * inflates the layout and subscribes to the view model's loading, error and success streams once.
 * onStart wires the click listeners, preselects the gender stored in GlobalStorage's profile and
 * hides the submit row until a row is tapped. The chosen value lives in the gender field, which
 * the click handlers set and the submit handler reads. selectGender only swaps the check icons and
 * never changes that field.
 */
package net.fenvidor.c4p.ui.activity.profile

import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import kotlinx.android.synthetic.main.activity_update_gender.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.local.GlobalStorage

import org.koin.androidx.viewmodel.ext.android.viewModel

class UpdateGenderActivity : BaseActivity() {

    private val mViewModel: UpdateProfileViewModel by viewModel()
    /**
     * Holds "MALE", "FEMALE", "OTHERS" or the stored profile value, and starts empty; submit sends
     * whatever it holds at tap time.
     */
    private var gender = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_gender)
        bindViewModel()
    }

    override fun onStart() {
        super.onStart()
        ivBack.setOnClickListener {
            back()
        }
        lnMale.setOnClickListener {
            gender = "MALE"
            selectGender(gender)
            lnSubmit.visibility=View.VISIBLE

        }
        lnFemale.setOnClickListener {
            gender = "FEMALE"
            selectGender(gender)
            lnSubmit.visibility=View.VISIBLE
        }
        lnOther.setOnClickListener {
            gender = "OTHERS"
            selectGender(gender)
            lnSubmit.visibility=View.VISIBLE
        }
  // A null or empty stored gender becomes "", which selectGender shows as no row checked.
  if (GlobalStorage.getProfile() != null) {

            val profile = GlobalStorage.getProfile()!!

            gender = if(profile.gender!=null) {
                if(profile.gender!!.isNotEmpty()) {
                    profile.gender!!
                }
                else{
                    ""
                }
            }
            else{
                ""
            }
            selectGender(gender)
        }

        lnSubmit.setOnClickListener {
            mViewModel.updateGender(gender)
        }

        // Runs on every onStart, so returning to the screen hides submit again until a row is
        // tapped, even if one was picked earlier.
        lnSubmit.visibility=View.GONE
    }


    private fun bindViewModel() {
        mViewModel.loading.observe(this, Observer {
            if (it) {
                showLoading()
            } else {
                hideLoading()
            }
        })

        mViewModel.error.observe(this, Observer {
            showSimpleAlert(it.localizedMessage)
        })

        mViewModel.errorResId.observe(this, Observer {
            showSimpleAlert(getString(it))
        })

        // Added to disposeBag so the subscription is tracked by the base activity; each success
        // emission closes the screen.
        disposeBag.add(mViewModel.isUpdateSuccess.subscribe {
            finish()
        })
    }



    /**
     * Matches the exact upper-case strings only, so null, "" or "Male" fall to the last branch and
     * uncheck all three icons.
     */
    fun selectGender(gender: String?)
    {
        if(gender.equals("MALE"))
        {
            ivMale.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_update_check_gender))
            ivFemale.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_update_unchecked_gender))
            ivOther.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_update_unchecked_gender))

        }else if(gender.equals("FEMALE"))
        {
            ivFemale.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_update_check_gender))
            ivMale.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_update_unchecked_gender))
            ivOther.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_update_unchecked_gender))



        }
        else if(gender.equals("OTHERS"))
        {
            ivOther.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_update_check_gender))
            ivMale.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_update_unchecked_gender))
            ivFemale.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_update_unchecked_gender))

        }
        else
        {
            ivOther.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_update_unchecked_gender))
            ivMale.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_update_unchecked_gender))
            ivFemale.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_update_unchecked_gender))
         }
    }

}
