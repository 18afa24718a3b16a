/*
 * Base for fundraiser-creation form steps, which must implement onDataChanged and report next,
 * data-change, done, draft-save and submit events through two optional listeners.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.fragment

import androidx.fragment.app.Fragment

abstract class CreateFundraiserBaseFragment : Fragment() {

    var listener: Listener? = null
    var editListener: EditListener? = null


    abstract fun onDataChanged()


    public interface Listener {
        fun onNext()

        fun onDataChanged()

        fun onDone(submit: Boolean)
    }

    public interface EditListener {
        fun onSaveDraft()
        fun onSubmit()
    }


}
