/*
 * Lets Koin build EditPhotoViewModel by finding its first Java constructor and invoking it with
 * values the scope supplies for each parameter type.
 */
package net.fenvidor.c4p.di.module

import androidx.lifecycle.ViewModel
import net.fenvidor.c4p.ui.activity.fundraisers.EditPhotoViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.experimental.builder.getArguments
import org.koin.experimental.builder.getFirstJavaConstructor

object EditPhotoViewModelFactory : Function2<Scope, DefinitionParameters, ViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ViewModel {
        val constructor = EditPhotoViewModel::class.getFirstJavaConstructor()
        val arguments = getArguments(constructor, scope)
        // An exception thrown inside the view model's constructor arrives here wrapped in an
        // InvocationTargetException.
        return constructor.newInstance(*arguments) as EditPhotoViewModel
    }
}
