/*
 * Fetches file URLs for the given ids and returns only the URL values, in the response map's
 * iteration order. It returns an empty list when the response has no data.
 */
package net.fenvidor.c4p.data.repository

import io.reactivex.Observable
import org.koin.core.KoinComponent

class FileRepository : KoinComponent {

    private val repository = getKoin().get<Repository>()

    fun getFileUrls(ids: List<String>): Observable<List<String>> {
        return repository.getFileUrls(ids)
            .map { res ->
                res.data?.let {
                    return@map it.values.toList()
                } ?: return@map emptyList()
            }
    }
}
