/*
 * Feeds the paging library pages of one business's deals with status "LIVE", numbered from 1. Each
 * page key is the page number to request next, so every load asks for key and returns key + 1.
 * Requests run on the io scheduler, and results reach the callback on the main thread.
 */
package net.fenvidor.c4p.ui.businessdetail

import androidx.paging.PageKeyedDataSource

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import net.fenvidor.c4p.data.remote.model.response.businesses.Business
import net.fenvidor.c4p.data.remote.model.response.deals.Deal
import net.fenvidor.c4p.data.repository.BusinessRepository

class DealDataSource(private val repository: BusinessRepository, private val business: Business)
    : PageKeyedDataSource<Int, Deal>() {

    override fun loadInitial(
        params: LoadInitialParams<Int>,
        callback: LoadInitialCallback<Int, Deal>
    ) {
        // Page 1 uses the requested size. A null previous key means paging never calls loadBefore,
        // and the next key 2 starts loadAfter.
        repository.getDealsOfBusiness(1, params.requestedLoadSize, business.id, "LIVE")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ items ->
                callback.onResult(items, null, 2)
            }, {
                // errors are ignored
            })
    }

    /**
     * Never reached, because loadInitial passes no previous key.
     */
    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, Deal>) {
        // ignore this op
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, Deal>) {
        // For example, after the first page the key is 2, so page 2 is requested and 3 becomes the
        // next key.
        val nextPage = params.key
        repository.getDealsOfBusiness(nextPage, params.requestedLoadSize, business.id, "LIVE")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ items ->
                callback.onResult(items, nextPage + 1)
            }, {
                // errors are ignored
            })
    }

}
