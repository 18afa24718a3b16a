/*
 * Creates a BusinessesViewModel by reflection for Koin: the first Java constructor is looked up,
 * every parameter is resolved from the scope, and the result comes back typed as ViewModel.
 */
package net.fenvidor.c4p.di.module

import androidx.lifecycle.ViewModel
import net.fenvidor.c4p.ui.fragment.businesses.BusinessesViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.experimental.builder.getArguments
import org.koin.experimental.builder.getFirstJavaConstructor

object BusinessesViewModelCreator : Function2<Scope, DefinitionParameters, ViewModel> {
    // Builds the view model through its first constructor, resolving each argument from the scope.
    override fun invoke(scope: Scope, params: DefinitionParameters): ViewModel {
        val constructor = BusinessesViewModel::class.getFirstJavaConstructor()
        // Arguments resolve before newInstance runs, so a missing dependency fails before anything
        // is constructed.
        return constructor.newInstance(*getArguments(constructor, scope)) as BusinessesViewModel
    }
}
