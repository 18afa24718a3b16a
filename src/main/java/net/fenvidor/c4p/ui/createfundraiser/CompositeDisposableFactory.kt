/*
 * A factory function that returns a new, empty CompositeDisposable on every call.
 */
package net.fenvidor.c4p.ui.createfundraiser

import io.reactivex.disposables.CompositeDisposable

internal object CompositeDisposableFactory : () -> CompositeDisposable {

    override operator fun invoke() = CompositeDisposable()
}
