package net.fenvidor.c4p.ui.createfundraiser

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

/**
 * Gets the view model scoped to the owner that from returns, so fragments sharing that owner share
 * one instance.
 */
internal class CreateFundraiserViewModelGetter(
        private val fragment: Fragment,
        private val qualifier: Qualifier?,
        private val from: () -> ViewModelStoreOwner,
        private val parameters: (() -> DefinitionParameters)?
) : () -> CreateFundraiserViewModel {
    override operator fun invoke(): CreateFundraiserViewModel {
        return fragment.getSharedViewModel(CreateFundraiserViewModel::class, qualifier, from, parameters)
    }
}
