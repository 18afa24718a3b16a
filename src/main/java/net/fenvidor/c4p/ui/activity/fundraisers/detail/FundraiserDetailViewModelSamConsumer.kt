package net.fenvidor.c4p.ui.activity.fundraisers.detail

import io.reactivex.functions.Consumer

/**
 * A class implementing: [Consumer].
 *
 * @param function    the function to call
 *
 */
private class FundraiserDetailViewModelSamConsumer<T>(private val function: (T?) -> Unit) : Consumer<T> {

    /**
     * Forwards each item unchanged to the wrapped function, which accepts null.
     */
    override fun accept(t: T) {
        function(t)
    }
}
