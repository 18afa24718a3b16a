package net.fenvidor.c4p.ui.activity.fundraisers.spinner

import android.content.Context
import android.util.AttributeSet
import android.widget.Spinner

/**
 * Custom Spinner class to implement OnSpinnerEventsListener
 */
class CustomSpinner : Spinner {

    private var mListener: OnSpinnerEventsListener? = null
    private var mOpenInitiated = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    /**
     * The open flag is set before super.performClick() so it is already true when the dropdown
     * takes window focus.
     */
    override fun performClick(): Boolean {
        // register that the Spinner was opened so we have a status indicator
        mOpenInitiated = true
        if (mListener != null) {
            mListener!!.onSpinnerOpened(this)
        }
        return super.performClick()
    }

    /**
     * The dropdown takes window focus while shown. Focus coming back while the open flag is set is
     * treated as the dropdown closing. Focus changes with the flag clear are ignored.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasBeenOpened() && hasFocus) {
            performClosedEvent()
        }
    }

    /**
     * Register the listener which will listen for events.
     */
    fun setSpinnerEventsListener(onSpinnerEventsListener: OnSpinnerEventsListener) {
        mListener = onSpinnerEventsListener

    }

    /**
     * Propagate the closed Spinner event to the listener from outside if needed.
     */
    fun performClosedEvent() {
        // The flag is cleared before notifying, so a listener calling hasBeenOpened() sees false
        // and later focus gains report no second close.
        mOpenInitiated = false
        if (mListener != null) {
            mListener!!.onSpinnerClosed(this)
        }
    }

    /**
     * A boolean flag indicating that the Spinner triggered an open event.
     */
    fun hasBeenOpened(): Boolean {
        return mOpenInitiated
    }

    interface OnSpinnerEventsListener {

        /**
         * Callback triggered when the spinner was opened.
         */
        fun onSpinnerOpened(spinner: Spinner)

        /**
         * Callback triggered when the spinner was closed.
         */
        fun onSpinnerClosed(spinner: Spinner)

    }

}
