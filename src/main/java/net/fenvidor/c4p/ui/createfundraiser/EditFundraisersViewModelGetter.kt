/*
 * Resolves EditFundraisersViewModel through Koin's getViewModel on the given owner, so the
 * instance is scoped to that owner's store. The qualifier and parameters pass straight through,
 * and each call repeats the lookup.
 */
package net.fenvidor.c4p.ui.createfundraiser

import androidx.lifecycle.ViewModelStoreOwner
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

internal class EditFundraisersViewModelGetter(
        private val owner: ViewModelStoreOwner,
        private val qualifier: Qualifier?,
        private val parameters: (() -> DefinitionParameters)?
) : () -> EditFundraisersViewModel {
    override operator fun invoke(): EditFundraisersViewModel {
        return owner.getViewModel(EditFundraisersViewModel::class, qualifier, parameters)
    }
}
