/*
 * An observer for nullable Boolean LiveData that ignores every change.
 */
package net.fenvidor.c4p.ui.createfundraiser

import androidx.lifecycle.Observer

internal object NoOpBooleanObserver : Observer<Boolean?> {

    override fun onChanged(t: Boolean?) {
    }
}
