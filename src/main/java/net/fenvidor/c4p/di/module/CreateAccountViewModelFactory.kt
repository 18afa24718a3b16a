/*
 * Creates a CreateAccountViewModel for Koin by calling the class's first Java constructor with
 * arguments resolved from the scope.
 */
package net.fenvidor.c4p.di.module

import androidx.lifecycle.ViewModel
import net.fenvidor.c4p.ui.activity.register.CreateAccountViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.experimental.builder.getArguments
import org.koin.experimental.builder.getFirstJavaConstructor

object CreateAccountViewModelFactory : Function2<Scope, DefinitionParameters, ViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ViewModel {
        val constructor = CreateAccountViewModel::class.getFirstJavaConstructor()
        val arguments = getArguments(constructor, scope)
        // newInstance returns an untyped object, so the cast restores the concrete type, though
        // the function still exposes it only as ViewModel.
        return constructor.newInstance(*arguments) as CreateAccountViewModel
    }
}
