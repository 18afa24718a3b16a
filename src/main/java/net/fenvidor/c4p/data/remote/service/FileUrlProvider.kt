/*
 * Resolves file ids to full URLs through Repository and keeps them in a shared HashMap, so ids
 * already seen are not fetched again. getUrls fills that cache and returns only the requested ids.
 * getFullUrl reads the cache directly, so it only finds ids that an earlier getUrls stored. One
 * shared instance lives in the companion object.
 */
package net.fenvidor.c4p.data.remote.service

import io.reactivex.Observable
import net.fenvidor.c4p.data.repository.Repository
import org.koin.core.KoinComponent

class FileUrlProvider : KoinComponent {

    /**
     * Looked up from Koin only on first use, not when the companion instance is built.
     */
    private val repository: Repository by lazy {
        getKoin().get<Repository>()
    }

    @JvmField var cacheUrls = HashMap<String, String>()

    fun getCacheUrls() = cacheUrls

    fun getFullUrl(id: String): String? {
        return cacheUrls[id]
    }

    fun getUrls(ids: List<String>): Observable<HashMap<String, String>> {
        // Example: the cache holds x and ids are [x, y]; only y is fetched, then both come back
        // from the cache.
        val unknownUrls = ids.filter { !cacheUrls.keys.contains(it) }

        if (unknownUrls.isEmpty()) {
            val map = HashMap<String, String>()
            ids.forEach {
                if (cacheUrls.containsKey(it)) {
                    map[it] = cacheUrls[it]!!
                }
            }
            return Observable.just(map)
        }
        // Ids the server does not return stay uncached and are left out of the result; a null data
        // map adds nothing.
        return repository.getFileUrls(unknownUrls)
            .map { res ->
                res.data?.forEach {
                    cacheUrls[it.key] = it.value
                }

                val map = HashMap<String, String>()
                ids.forEach {
                    if (cacheUrls.containsKey(it)) {
                        map[it] = cacheUrls[it]!!
                    }
                }

                return@map map
            }
    }

    fun getFullUrlByPath(path: String?): String? {
        return if (path != null) "$path" else null
    }

    companion object {
        @JvmField val instance = FileUrlProvider()

        fun getInstance() = instance

    }
}
