/*
 * Creates a CreateFundraiserViewModel through reflection for Koin, resolving its constructor's
 * parameters from the supplied scope.
 */
package net.fenvidor.c4p.di.module

import androidx.lifecycle.ViewModel
import net.fenvidor.c4p.ui.createfundraiser.CreateFundraiserViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.experimental.builder.getArguments
import org.koin.experimental.builder.getFirstJavaConstructor

object CreateFundraiserViewModelFactory : (Scope, DefinitionParameters) -> ViewModel {
    override fun invoke(it: Scope, parameters: DefinitionParameters): ViewModel {
        // Reflection on this class gives its first Java constructor, and that constructor alone
        // decides which dependencies the view model receives.
        val constructor = CreateFundraiserViewModel::class.getFirstJavaConstructor()
        val args = getArguments(constructor, it)
        // Every argument comes from the scope, so adding a constructor parameter needs a matching
        // Koin definition.
        return constructor.newInstance(*args) as CreateFundraiserViewModel
    }
}
