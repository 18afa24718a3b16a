package net.fenvidor.c4p.ui.createfundraiser

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

/**
 * Gets the view model shared with the fragment's activity, so the fragments of one activity share
 * one instance (Koin 2.1's getSharedViewModel takes the activity itself; from is not passed on).
 */
internal class CreateFundraiserViewModelGetter(
        private val fragment: Fragment,
        private val qualifier: Qualifier?,
        private val from: () -> ViewModelStoreOwner,
        private val parameters: (() -> DefinitionParameters)?
) : () -> CreateFundraiserViewModel {
    override operator fun invoke(): CreateFundraiserViewModel {
        return fragment.getSharedViewModel(CreateFundraiserViewModel::class, qualifier, parameters)
    }
}
