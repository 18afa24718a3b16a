/*
 * Builds a BusinessDetailViewModel for Koin by reflection, filling each constructor argument with
 * a value fetched from the scope Koin passes in.
 */
package net.fenvidor.c4p.di.module

import androidx.lifecycle.ViewModel
import net.fenvidor.c4p.ui.businessdetail.BusinessDetailViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.experimental.builder.getArguments
import org.koin.experimental.builder.getFirstJavaConstructor

object BusinessDetailViewModelFactory : (Scope, DefinitionParameters) -> ViewModel {
    override fun invoke(it: Scope, parameters: DefinitionParameters): ViewModel {
        val constructor = BusinessDetailViewModel::class.getFirstJavaConstructor()
        // Each constructor parameter type needs a definition reachable from this scope, or
        // resolution fails before any instance exists.
        val args = getArguments(constructor, it)
        return constructor.newInstance(*args) as BusinessDetailViewModel
    }
}
