/*
 * Builds a FundraisersTabViewModel for Koin reflectively: it takes the first Java constructor,
 * resolves its parameters from the scope, then invokes it.
 */
package net.fenvidor.c4p.di.module

import androidx.lifecycle.ViewModel
import net.fenvidor.c4p.ui.fragment.fundraisers.FundraisersTabViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.experimental.builder.getArguments
import org.koin.experimental.builder.getFirstJavaConstructor

object FundraisersTabViewModelFactory : (Scope, DefinitionParameters) -> ViewModel {
    override fun invoke(it: Scope, parameters: DefinitionParameters): ViewModel {
        val constructor = FundraisersTabViewModel::class.getFirstJavaConstructor()
        // Any parameter type without a Koin definition in this scope makes resolution throw here.
        val args = getArguments(constructor, it)
        return constructor.newInstance(*args) as FundraisersTabViewModel
    }
}
