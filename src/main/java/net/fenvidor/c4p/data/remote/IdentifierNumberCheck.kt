/*
 * On subscribe, makes a blocking GET request to the given URL using a new OkHttpClient. It emits
 * true only for status 200 and false for any other status, then completes.
 */
package net.fenvidor.c4p.data.remote

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class IdentifierNumberCheck(private val url: String) : ObservableOnSubscribe<Boolean> {
    override fun subscribe(emitter: ObservableEmitter<Boolean>) {
        val client: OkHttpClient = OkHttpClient()
        val request: Request = Request.Builder()
            .url(url)
            .build()
        // execute() blocks the subscribing thread. An exception thrown here leaves subscribe, and
        // RxJava delivers it as onError.
        val response: Response = client.newCall(request).execute()

        response.use { emitter.onNext(it.code() == 200) }
        emitter.onComplete()
    }
}
