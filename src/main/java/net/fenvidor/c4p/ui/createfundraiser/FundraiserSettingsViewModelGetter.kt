package net.fenvidor.c4p.ui.createfundraiser

import androidx.lifecycle.ViewModelStoreOwner
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserSettingsViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

/**
 * Gets the settings view model through Koin, scoped to the given owner and not to the
 * hosting activity.
 */
internal class FundraiserSettingsViewModelGetter(
        private val owner: ViewModelStoreOwner,
        private val qualifier: Qualifier?,
        private val parameters: (() -> DefinitionParameters)?
) : () -> FundraiserSettingsViewModel {
    override operator fun invoke(): FundraiserSettingsViewModel {
        return owner.getViewModel(FundraiserSettingsViewModel::class, qualifier, parameters)
    }
}
