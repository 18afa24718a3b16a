/*
 * Builds a DeleteAccountViewModel for Koin by reading its first public Java constructor, asking
 * the scope for one instance per parameter type, and invoking the constructor with them.
 */
package net.fenvidor.c4p.di.module

import androidx.lifecycle.ViewModel
import net.fenvidor.c4p.ui.activity.delete_account.DeleteAccountViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.experimental.builder.getArguments
import org.koin.experimental.builder.getFirstJavaConstructor

object DeleteAccountViewModelCreator : Function2<Scope, DefinitionParameters, ViewModel> {
    // Builds the view model through its first constructor, resolving each argument from the scope.
    override fun invoke(scope: Scope, params: DefinitionParameters): ViewModel {
        val constructor = DeleteAccountViewModel::class.getFirstJavaConstructor()
        // The spread passes the resolved array as varargs, and the cast only narrows to the
        // concrete type.
        return constructor.newInstance(*getArguments(constructor, scope)) as DeleteAccountViewModel
    }
}
