/*
 * Function object that asks Koin for a BusinessDetailViewModel in the given owner's store, using
 * the optional qualifier and parameters, so it can serve as a lazy initializer.
 */
package net.fenvidor.c4p.ui.activity.deal

import androidx.lifecycle.ViewModelStoreOwner
import net.fenvidor.c4p.ui.businessdetail.BusinessDetailViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class BusinessDetailViewModelLazy(
        private val owner: ViewModelStoreOwner,
        private val qualifier: Qualifier? = null,
        private val parameters: ParametersDefinition? = null
) : () -> BusinessDetailViewModel {

    /**
     * Resolves on every call. The owner's ViewModelStore keeps the instance across calls.
     */
    override fun invoke(): BusinessDetailViewModel {
        return owner.getViewModel(BusinessDetailViewModel::class, qualifier, parameters)
    }

}
