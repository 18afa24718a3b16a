/*
 * Supplies the fragment's host activity as a ViewModelStoreOwner on each call, and throws
 * TypeCastException when the fragment has no activity.
 */
package net.fenvidor.c4p.ui.createfundraiser

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

internal class ActivityStoreOwnerGetter(private val fragment: Fragment) : () -> ViewModelStoreOwner {
    override operator fun invoke(): ViewModelStoreOwner {
        return fragment.activity ?: throw TypeCastException("null cannot be cast to non-null type androidx.lifecycle.ViewModelStoreOwner")
    }
}
