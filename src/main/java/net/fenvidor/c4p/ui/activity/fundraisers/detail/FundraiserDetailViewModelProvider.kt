/*
 * Defers creation of the FundraiserDetailViewModel by wrapping Koin's getViewModel lookup, bound
 * to an owner, an optional qualifier and optional parameters, in a no-argument function.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.detail

import androidx.lifecycle.ViewModelStoreOwner
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

private class FundraiserDetailViewModelProvider(private val owner: ViewModelStoreOwner,
                                                private val qualifier: Qualifier?,
                                                private val function: ParametersDefinition?) : () -> FundraiserDetailViewModel {

    /**
     * Each invocation repeats the lookup against the owner's ViewModelStore.
     */
    override fun invoke(): FundraiserDetailViewModel =
            owner.getViewModel(FundraiserDetailViewModel::class, qualifier, function)
}
