/*
 * Fetches Stripe keys and turns them into a navigation event carrying publicKey and clientId, as
 * EditFundraisersViewModel does. Nothing is posted when the response has no data, and each call
 * makes a new repository request.
 */
package net.fenvidor.c4p.ui.createfundraiser

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.common.util.Event
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.model.StripeKey

import org.koin.core.get

class FundraiserPaymentInformationViewModel: BaseViewModel(){

    private val repository: Repository = get()
    private val _navigateToStripeConnect = MutableLiveData<Event<StripeKey>>()
    val navigateToStripeConnect: LiveData<Event<StripeKey>> = _navigateToStripeConnect

    fun getStripeKey() = repository.getStripeKeys()
        .observeOnce {
            it.data?.let {
                _navigateToStripeConnect.postValue(Event(StripeKey(it.publicKey, it.clientId)))
            }
        }

}
