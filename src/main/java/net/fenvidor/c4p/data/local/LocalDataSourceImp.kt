/*
 * Implements LocalDataSource by emitting one fixed version string; the Context is fetched from
 * Koin at construction.
 */
package net.fenvidor.c4p.data.local

import android.content.Context

import io.reactivex.Observable

import org.koin.core.KoinComponent

class LocalDataSourceImp : LocalDataSource, KoinComponent {

    private val context = getKoin().get<Context>()

    override fun getVersion(): Observable<String> {
        return Observable.just("LocalDataSource 1.0")
    }
}
