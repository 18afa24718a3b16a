/*
 * Produces a FundraiserPaymentInformationViewModel for Koin by calling its first Java constructor
 * with dependencies resolved from the scope it is given.
 */
package net.fenvidor.c4p.di.module

import androidx.lifecycle.ViewModel
import net.fenvidor.c4p.ui.createfundraiser.FundraiserPaymentInformationViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.experimental.builder.getArguments
import org.koin.experimental.builder.getFirstJavaConstructor

object FundraiserPaymentInformationViewModelFactory : (Scope, DefinitionParameters) -> ViewModel {
    override fun invoke(it: Scope, parameters: DefinitionParameters): ViewModel {
        val constructor = FundraiserPaymentInformationViewModel::class.getFirstJavaConstructor()
        // Lookup happens per call, so each invocation gets freshly resolved arguments according to
        // how each dependency is defined in Koin.
        val args = getArguments(constructor, it)
        return constructor.newInstance(*args) as FundraiserPaymentInformationViewModel
    }
}
