/*
 * Creates a NotificationsViewModel for Koin reflectively, resolving each of its constructor's
 * parameters from the scope before invoking that constructor.
 */
package net.fenvidor.c4p.di.module

import androidx.lifecycle.ViewModel
import net.fenvidor.c4p.ui.fragment.notifications.NotificationsViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.experimental.builder.getArguments
import org.koin.experimental.builder.getFirstJavaConstructor

object NotificationsViewModelFactory : (Scope, DefinitionParameters) -> ViewModel {
    override fun invoke(it: Scope, parameters: DefinitionParameters): ViewModel {
        val constructor = NotificationsViewModel::class.getFirstJavaConstructor()
        // A parameter type with no Koin definition in this scope makes this lookup fail.
        val args = getArguments(constructor, it)
        return constructor.newInstance(*args) as NotificationsViewModel
    }
}
