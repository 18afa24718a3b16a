package net.fenvidor.c4p.di.module

import androidx.lifecycle.ViewModel
import net.fenvidor.c4p.ui.fragment.deals.DealViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.experimental.builder.getArguments
import org.koin.experimental.builder.getFirstJavaConstructor

/**
 * The params argument is never read, so any values passed when requesting this view model are
 * ignored; every argument comes from the scope.
 */
object DealViewModelCreator : Function2<Scope, DefinitionParameters, ViewModel> {
    // Builds the view model through its first constructor, resolving each argument from the scope.
    override fun invoke(scope: Scope, params: DefinitionParameters): ViewModel {
        val constructor = DealViewModel::class.getFirstJavaConstructor()
        return constructor.newInstance(*getArguments(constructor, scope)) as DealViewModel
    }
}
