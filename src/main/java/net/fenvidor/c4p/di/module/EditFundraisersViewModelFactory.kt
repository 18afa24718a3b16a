/*
 * Gives Koin a factory for EditFundraisersViewModel that reflects over the class instead of naming
 * its constructor arguments, so a new view model dependency needs no change here as long as the
 * scope defines it.
 */
package net.fenvidor.c4p.di.module

import androidx.lifecycle.ViewModel
import net.fenvidor.c4p.ui.createfundraiser.EditFundraisersViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.experimental.builder.getArguments
import org.koin.experimental.builder.getFirstJavaConstructor

object EditFundraisersViewModelFactory : Function2<Scope, DefinitionParameters, ViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ViewModel {
        val constructor = EditFundraisersViewModel::class.getFirstJavaConstructor()
        val arguments = getArguments(constructor, scope)
        return constructor.newInstance(*arguments) as EditFundraisersViewModel
    }
}
