/*
 * Builds a StripeConnectViewModel for Koin by reflection, taking its first Java constructor and
 * filling every parameter from the supplied scope.
 */
package net.fenvidor.c4p.di.module

import androidx.lifecycle.ViewModel
import net.fenvidor.c4p.ui.createfundraiser.StripeConnectViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.experimental.builder.getArguments
import org.koin.experimental.builder.getFirstJavaConstructor

object StripeConnectViewModelFactory : (Scope, DefinitionParameters) -> ViewModel {
    override fun invoke(it: Scope, parameters: DefinitionParameters): ViewModel {
        val constructor = StripeConnectViewModel::class.getFirstJavaConstructor()
        // The resolved values keep parameter order so the spread into newInstance matches the
        // constructor signature.
        val args = getArguments(constructor, it)
        return constructor.newInstance(*args) as StripeConnectViewModel
    }
}
