/*
 * Lets the user pick a fundraiser type from a list supplied by the view model, shows the choice,
 * and enables the Next button only once a type is chosen. The view model's type stream fills a
 * local list. Tapping the type row opens a selection dialog over capitalized copies of that list.
 * The chosen raw value goes through the selectedType setter, which updates the label, writes
 * CreateFundraiserCache, rechecks the form and notifies the listener. onDataChanged pulls the
 * cached type back in when it differs, so the screen follows changes made elsewhere.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import io.reactivex.disposables.CompositeDisposable

import org.koin.androidx.viewmodel.ext.android.getViewModel

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.dialog.SelectionDialog
import net.fenvidor.c4p.common.extension.capitalizeWords
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.ui.activity.fundraisers.CreateFundraiserCache
import net.fenvidor.c4p.ui.createfundraiser.CreateFundraiserActivity
import net.fenvidor.c4p.ui.createfundraiser.EditFundraisersViewModel

class FundraiserTypeFragment : CreateFundraiserBaseFragment() {

    /**
     * Raw type strings, replaced wholesale on each emission. Dialog positions index into this
     * list, so the displayed copy must keep the same order.
     */
    private var fundraisersTypes: MutableList<String> = mutableListOf()

    private var selectedType: String? = null
    set(value) {
        field = value
        if (value != null) {
            val textView = view!!.findViewById<LinearLayout>(R.id.viewType).findViewWithTag<TextView>(
                "TextView"
            )
            // Shown lowercased and word-capitalized, while the cache keeps the raw value as
            // received.
            textView.text = value.toLowerCase().capitalizeWords()
            CreateFundraiserCache.data.type = value

            checkFormComplete()
            listener?.onDataChanged()
        }
    }

    /**
     * Resolved lazily, on first use in onViewCreated, when the fragment is attached.
     */
    private val mViewModel by lazy { getViewModel<EditFundraisersViewModel>() }
    val disposeBag by lazy { CompositeDisposable() }

    private val commonTextWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable) { checkFormComplete() }
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    companion object {
        const val TAG = "FundraiserTypeFragment"

        fun newInstance(): FundraiserTypeFragment {
            return FundraiserTypeFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_fundraiser_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observers and the subscription are in place before preLoadData is called, so the results
        // it produces are handled.
        addClickedEvent()
        addTextChangeListeners()
        bindViewModel()

        mViewModel.preLoadData()

        view.findViewById<LinearLayout>(R.id.btnTypeNext).setOnClickListener { listener?.onNext() }
        // The button starts disabled, and a null selection keeps isFormCompleted false until the
        // user picks a type.
        disableButton()
        selectedType = null
    }

    private fun addTextChangeListeners() {
    }

    private fun addClickedEvent() {
        view!!.findViewById<LinearLayout>(R.id.viewType)
            .findViewWithTag<View>("ViewClick")
            .setOnClickListener {
                SelectionDialog(activity!!, data = fundraisersTypes.map {
                    it.toLowerCase().capitalizeWords()
                }, title = getString(R.string.fundraiser_type)).apply {
                    listener = object : SelectionDialog.Listener {
                        override fun onSelectionDialogSelected(position: Int, value: String) {
                            // The position from the display list maps back to the raw string at
                            // the same index in fundraisersTypes.
                            selectedType = fundraisersTypes[position]
                            CreateFundraiserCache.data.type = selectedType
                            this@FundraiserTypeFragment.listener?.onDataChanged()
                        }

                        override fun onSelectionDialogCanceled() {}
                    }
                }.show()
            }
    }

    private fun bindViewModel() {
        mViewModel.error.observe(this){ activity?.showSimpleAlert(it.localizedMessage) }
        mViewModel.errorResId.observe(this){ activity?.showSimpleAlert(getString(it)) }
        // The cast requires the host to be CreateFundraiserActivity; any other host throws
        // ClassCastException here.
        mViewModel.loading.observe(this){
            if(it){
                (activity as CreateFundraiserActivity).showLoading()
            } else {
                (activity as CreateFundraiserActivity).hideLoading()
            }
        }

        // The subscription is held in disposeBag and cleared in onDestroy.
        disposeBag.add(mViewModel.fundraiserTypes
            .subscribe {
                fundraisersTypes.clear()
                fundraisersTypes.addAll(it)
            })
    }

    private fun enableButton() {
        view!!.findViewById<LinearLayout>(R.id.btnTypeNext).alpha = 1f
        view!!.findViewById<LinearLayout>(R.id.btnTypeNext).isClickable = true
        view!!.findViewById<LinearLayout>(R.id.btnTypeNext).isFocusable = true
    }

    private fun disableButton() {
        // The button is dimmed to 30% opacity and stops taking clicks and focus; enableButton
        // restores full opacity.
        view!!.findViewById<LinearLayout>(R.id.btnTypeNext).alpha = .3f
        view!!.findViewById<LinearLayout>(R.id.btnTypeNext).isClickable = false
        view!!.findViewById<LinearLayout>(R.id.btnTypeNext).isFocusable = false
    }

    private fun checkFormComplete() {
        if (isFormCompleted()) {
            enableButton()
        } else {
            disableButton()
        }
    }

    private fun isFormCompleted(): Boolean {
        return selectedType != null
    }

    override fun onDataChanged() {
        // Comparing first avoids re-running the setter's side effects when nothing changed. If the
        // cached type is null, the field is nulled and checkFormComplete below disables the
        // button.
        if(selectedType != CreateFundraiserCache.data.type) {
            selectedType = CreateFundraiserCache.data.type
        }

        checkFormComplete()
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes the held subscriptions but leaves the bag usable.
        disposeBag.clear()
    }
}
