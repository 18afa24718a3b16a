/*
 * Builds a HomeTabSecondViewModel for Koin through reflection, with every constructor argument
 * resolved from the scope handed to invoke.
 */
package net.fenvidor.c4p.di.module

import androidx.lifecycle.ViewModel
import net.fenvidor.c4p.ui.fragment.home.HomeTabSecondViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.experimental.builder.getArguments
import org.koin.experimental.builder.getFirstJavaConstructor

object HomeTabSecondViewModelFactory : (Scope, DefinitionParameters) -> ViewModel {
    override fun invoke(it: Scope, parameters: DefinitionParameters): ViewModel {
        val constructor = HomeTabSecondViewModel::class.getFirstJavaConstructor()
        // Koin must hold a definition for each parameter type here, or resolution throws before
        // construction.
        val args = getArguments(constructor, it)
        return constructor.newInstance(*args) as HomeTabSecondViewModel
    }
}
