/*
 * Fetches point history and point summaries from Repository and publishes the results on Rx
 * subjects for the UI to observe. getPointsHistory pages through history ten items at a time,
 * filtered by earnType, and is guarded by the loading flag and canLoadMore. A response for page 1
 * emits resetList so the UI can replace its list instead of appending. getPointsData fetches only
 * the first page for the totals, and getPoints reports just whether getMyPoints succeeded. All
 * subscriptions go into disposeBag, which is cleared in onCleared.
 */
package net.fenvidor.c4p.ui.activity.point

import io.reactivex.subjects.PublishSubject

import java.util.concurrent.atomic.AtomicBoolean

import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.data.remote.model.response.point.ItemPoint
import net.fenvidor.c4p.data.remote.model.response.point.PointResponse
import net.fenvidor.c4p.data.repository.Repository

import org.koin.core.get

class MyPointsHistoryViewModel : BaseViewModel() {
    private val repository: Repository = get()

    /**
     * Emits (page number, items) so that observers know which page the items belong to.
     */
    val myPointsHistory = PublishSubject.create<Pair<Int, List<ItemPoint>>>()
    val myPointData = PublishSubject.create<PointResponse>()
    val resetList = PublishSubject.create<Boolean>()
    val isCanLoadMore = PublishSubject.create<Boolean>()
    val getPointsSuccess = PublishSubject.create<Boolean>()
    var earnType: String? = null

    private val limit = 10
    private val includeHistory = 1

    /**
     * True while the last page came back full, meaning more pages may exist.
     */
    var canLoadMore = AtomicBoolean(true)


    fun getPointsData(){
        disposeBag.add(
            repository.getPointsHistory(1, 1, limit, includeHistory, earnType)
                .subscribe(
                    { res ->
                        onGetPointsDataSuccess(res)
                    },
                    { t -> //on error
                        onGetPointsHistoryError(t)
                    })
        )
    }

    fun getPointsHistory(page: Int) {
        // A request for page 1 always re-enables paging, so a refresh works even after the end of
        // the list was reached.
        if (page == 1) {
            canLoadMore.set(true)
            isCanLoadMore.onNext(canLoadMore.get())
        }
        // The request is skipped while another one is in flight or after a short page.
        if (loading.value == true || !canLoadMore.get()) return
        loading.value = true
        disposeBag.add(
            repository.getPointsHistory(1, page, limit, includeHistory, earnType)
                .subscribe(
                    { res ->
                        onGetPointsHistorySuccess(res)
                    },
                    { t -> //on error
                        onGetPointsHistoryError(t)
                    })
        )
    }

    private fun onGetPointsHistorySuccess(res: PointResponse){
        loading.value = false
        val history = res.data?.pointHistory?.items.orEmpty()
        val page = res.data?.pointHistory?.currentPage
        if (page == 1) {
            resetList.onNext(true)
        }
        // A full page allows more loading: 10 items gives true, 7 gives false. If the list ends
        // exactly on a full page, one more fetch returns nothing.
        canLoadMore.set(history.size == limit)
        isCanLoadMore.onNext(canLoadMore.get())
        // Falls back to page 1 when the response has no currentPage.
        val pageNum = res.data?.pointHistory?.currentPage ?: 1

        myPointsHistory.onNext(Pair(pageNum, history))
        myPointData.onNext(res)
    }

    /**
     * Paging state is left unchanged, so the totals refresh does not affect load-more.
     */
    private fun onGetPointsDataSuccess(res: PointResponse) {
        loading.value = false
        myPointData.onNext(res)
    }

    private fun onGetPointsHistoryError(throwable: Throwable) {
        loading.value = false
        error.value = Error(throwable.localizedMessage)
    }

    fun getPoints() {
        disposeBag.add(
            repository.getMyPoints()
                .subscribe({
                    // The response body is ignored; only success or failure is published.
                    getPointsSuccess.onNext(true)
                }, {
                    getPointsSuccess.onNext(false)
                })
        )
    }

    override fun onCleared() {
        super.onCleared()
        disposeBag.clear()
    }
}
