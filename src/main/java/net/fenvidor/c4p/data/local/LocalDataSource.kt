/*
 * Declares a source that supplies a version string as an RxJava Observable.
 */
package net.fenvidor.c4p.data.local

import io.reactivex.Observable

interface LocalDataSource {
    fun getVersion(): Observable<String>
}
