@file:JvmName("RemoteDataSourceImpKt")

package net.fenvidor.c4p.data.remote

import io.reactivex.Observable
import io.reactivex.ObservableSource
import retrofit2.HttpException

/**
 * Errors pass through classifiedErrors, so some failures end as a silent stream.
 */
fun <T> Observable<T>.handleErrors(): Observable<T> {
    return onErrorResumeNext { t: Throwable ->
        classifiedErrors(t)
    }
}

// The call form RemoteDataSourceImp uses; its JVM name differs from the extension's.
@JvmName("handleErrorsOf")
fun <T> handleErrors(observable: Observable<T>): Observable<T> = observable.handleErrors()


// Gateway timeouts are swallowed: the stream simply never emits.
fun <T> classifiedErrors(t: Throwable): ObservableSource<T> = when (t) {
    is HttpException -> when {
        // This check must come before the >= 500 branch, or a 504 would become an error.
        t.code() == 504 -> Observable.never()
        // Replaces the HTTP exception with a generic message, so the status code is lost.
        t.code() >= 500 -> Observable.error(Throwable("Internal server error"))
        else -> Observable.error(t)
    }
    else -> Observable.error(t)
}
