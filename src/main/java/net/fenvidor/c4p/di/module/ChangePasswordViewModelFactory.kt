/*
 * Builds a ChangePasswordViewModel by reflection, so Koin can create it with dependencies taken
 * from its scope.
 */
package net.fenvidor.c4p.di.module

import androidx.lifecycle.ViewModel
import net.fenvidor.c4p.ui.activity.profile.ChangePasswordViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.experimental.builder.getArguments
import org.koin.experimental.builder.getFirstJavaConstructor

object ChangePasswordViewModelFactory : Function2<Scope, DefinitionParameters, ViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ViewModel {
        val constructor = ChangePasswordViewModel::class.getFirstJavaConstructor()
        // Each constructor parameter is resolved by its type from the scope, in declaration order,
        // so the spread below lines up with the constructor's signature.
        val arguments = getArguments(constructor, scope)
        return constructor.newInstance(*arguments) as ChangePasswordViewModel
    }
}
