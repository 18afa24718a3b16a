/*
 * Loads fundraiser type names, per-type category lists, a fundraiser's state and Stripe keys from
 * the repository for the editing screen. Rx requests go into the inherited disposeBag, and each
 * one raises the inherited loading flag until its success or error callback clears it. Failures
 * become an Error on the inherited error LiveData. Category lists are cached per type in two
 * separate CreateFundraiserCache maps, but both kinds reach observers through the one categories
 * subject.
 */
package net.fenvidor.c4p.ui.createfundraiser

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import io.reactivex.subjects.PublishSubject

import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.common.util.Event
import net.fenvidor.c4p.data.remote.model.response.FundraiserState
import net.fenvidor.c4p.data.remote.model.response.business.CategoryData
import net.fenvidor.c4p.data.remote.model.response.category.CategoryResponse
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.model.StripeKey
import net.fenvidor.c4p.ui.activity.fundraisers.CreateFundraiserCache

import org.koin.core.get

class EditFundraisersViewModel : BaseViewModel() {

    /**
     * PublishSubject does not replay, so observers must subscribe before calling the loaders.
     * Lists emitted earlier are lost to them, including cache hits, which are emitted during the
     * call itself.
     */
    val fundraiserTypes = PublishSubject.create<List<String>>()
    val categories = PublishSubject.create<List<CategoryData>>()

    private val repository: Repository = get()

    private val _fundraiserState = MutableLiveData<FundraiserState>()
    private val _navigateToStripeConnect = MutableLiveData<Event<StripeKey>>()
    val fundraiserState: LiveData<FundraiserState> = _fundraiserState
    val navigateToStripeConnect: LiveData<Event<StripeKey>> = _navigateToStripeConnect

    /**
     * Posts an event only when the response carries data, copying publicKey and clientId into it;
     * a response with no data leaves navigateToStripeConnect unchanged.
     */
    fun getStripeKey() = repository.getStripeKeys()
        .observeOnce{
            it.data?.let {
                _navigateToStripeConnect.postValue(Event(StripeKey(it.publicKey, it.clientId)))
            }
        }

    /**
     * Each call starts a new request; repeated calls both emit on fundraiserTypes.
     */
    fun getFundraisersType() {
        loading.value = true
        disposeBag.add(
            repository.getFundraisersTypes()

                .subscribe(::onSuccess, ::onError)
        )
    }

    fun preLoadData() {
        getFundraisersType()
    }

    private fun onSuccess(res: List<String>) {
        loading.value = false
        fundraiserTypes.onNext(res)
    }

    private fun onError(throwable: Throwable) {
        loading.value = false
        error.value = Error(throwable.localizedMessage)
    }

    // Cached categories are emitted directly; otherwise they are fetched and cached on success.
    fun getLiveCategories(fundraiserType: String?) {
        // A null type is looked up like any other key. On a miss, the fetched list is then
        // emitted but not cached.
        if (
            CreateFundraiserCache.categories[fundraiserType] != null
        ) {
            // The !! relies on the entry found by the check above still being in the map.
            categories.onNext(CreateFundraiserCache.categories[fundraiserType]!!)
        } else {
            loading.value = true
            disposeBag.add(
                repository.getCategories(
                    false,
                    "FUNDRAISER",
                    fundraiserType,
                    true
                )
                    .subscribe({ onGetLiveCategoriesSuccess(it, fundraiserType) }, ::onGetCategoriesError)
            )
        }
    }

    /**
     * Mirrors getLiveCategories but reads and fills creationCategories and passes false as the
     * last flag, so the two never share entries: getLiveCategories("X") followed by
     * getCategories("X") makes two requests.
     */
    fun getCategories(fundraiserType: String?) {

        if (
            CreateFundraiserCache.creationCategories[fundraiserType] != null
        ) {
            categories.onNext(CreateFundraiserCache.creationCategories[fundraiserType]!!)
        } else {
            loading.value = true
            disposeBag.add(
                repository.getCategories(
                    false,
                    "FUNDRAISER",
                    fundraiserType,
                    false
                )
                    .subscribe({ onGetCategoriesSuccess(it, fundraiserType) }, ::onGetCategoriesError)
            )
        }
    }

    private fun onGetCategoriesSuccess(res: CategoryResponse, fundraiserType: String?) {
        loading.value = false
        categories.onNext(res.data)
        // A null type's list is emitted but never stored, so every null request goes back to the
        // repository.
        fundraiserType?.let {
            CreateFundraiserCache.creationCategories.put(
                it,
                res.data
            )
        }
    }

    private fun onGetLiveCategoriesSuccess(res: CategoryResponse, fundraiserType: String?) {
        loading.value = false
        categories.onNext(res.data)
        fundraiserType?.let {
            CreateFundraiserCache.categories.put(
                it,
                res.data
            )
        }
    }

    /**
     * Shared by both category loaders; nothing is cached on failure, so the next call for that
     * type retries.
     */
    private fun onGetCategoriesError(throwable: Throwable) {
        loading.value = false
        error.value = Error(throwable.localizedMessage)
    }

    /**
     * The result arrives on fundraiserState, not through a subject, so a late observer still
     * receives the latest state.
     */
    fun getFundraiserState(id: String) {
        loading.value = true
        disposeBag.add(
            repository.getFundraiserState(id).subscribe(
                {
                    loading.value = false
                    _fundraiserState.postValue(it.data)
                },
                {
                    loading.value = false
                    error.postValue(Error(it.localizedMessage))
                }
            )
        )
    }
}
