/*
 * Function object that fetches DealDetailViewModel from Koin for the given owner, with the
 * optional qualifier and parameters, for use as a lazy initializer.
 */
package net.fenvidor.c4p.ui.activity.deal

import androidx.lifecycle.ViewModelStoreOwner
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class DealDetailViewModelLazy(
        private val owner: ViewModelStoreOwner,
        private val qualifier: Qualifier? = null,
        private val parameters: ParametersDefinition? = null
) : () -> DealDetailViewModel {

    /**
     * Each call resolves through the owner's ViewModelStore, which returns the instance it holds.
     */
    override fun invoke(): DealDetailViewModel {
        return owner.getViewModel(DealDetailViewModel::class, qualifier, parameters)
    }

}
