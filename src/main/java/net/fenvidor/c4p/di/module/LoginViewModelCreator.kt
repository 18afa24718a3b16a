package net.fenvidor.c4p.di.module

import androidx.lifecycle.ViewModel
import net.fenvidor.c4p.ui.activity.login.LoginViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.experimental.builder.getArguments
import org.koin.experimental.builder.getFirstJavaConstructor

/**
 * Each constructor parameter type must be resolvable from the given scope, because no
 * caller-supplied params are ever used here.
 */
object LoginViewModelCreator : Function2<Scope, DefinitionParameters, ViewModel> {
    // Builds the view model through its first constructor, resolving each argument from the scope.
    override fun invoke(scope: Scope, params: DefinitionParameters): ViewModel {
        val constructor = LoginViewModel::class.getFirstJavaConstructor()
        return constructor.newInstance(*getArguments(constructor, scope)) as LoginViewModel
    }
}
