/*
 * Acts as a Koin definition function, a stateless singleton matching the (Scope,
 * DefinitionParameters) -> ViewModel shape, that reflectively builds a DealDetailViewModel from
 * constructor arguments resolved from the scope.
 */
package net.fenvidor.c4p.di.module

import androidx.lifecycle.ViewModel
import net.fenvidor.c4p.ui.activity.deal.DealDetailViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.experimental.builder.getArguments
import org.koin.experimental.builder.getFirstJavaConstructor

object DealDetailViewModelCreator : Function2<Scope, DefinitionParameters, ViewModel> {
    // Builds the view model through its first constructor, resolving each argument from the scope.
    override fun invoke(scope: Scope, params: DefinitionParameters): ViewModel {
        // With several public constructors the pick follows reflection order, which Java leaves
        // unspecified.
        val constructor = DealDetailViewModel::class.getFirstJavaConstructor()
        return constructor.newInstance(*getArguments(constructor, scope)) as DealDetailViewModel
    }
}
