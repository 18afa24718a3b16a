/*
 * Toggles the inherited loading flag through postValue, so callers may run on any thread.
 */
package net.fenvidor.c4p.ui.createfundraiser

import net.fenvidor.c4p.base.viewmodel.BaseViewModel

class StripeConnectViewModel : BaseViewModel() {

    fun startLoading() {
        loading.postValue(true)
    }

    fun stopLoading() {
        loading.postValue(false)
    }
}
