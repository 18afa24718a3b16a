/*
 * Stores the data field of each ApiVersionResponse it receives in GlobalStorage as the API
 * version, acting as an RxJava Consumer callback.
 */
package net.fenvidor.c4p.data.remote

import io.reactivex.functions.Consumer
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.response.account.ApiVersionResponse

internal object ApiVersionConsumer : Consumer<ApiVersionResponse> {
    override fun accept(response: ApiVersionResponse) {
        GlobalStorage.setApiVersion(response.data)
    }
}
