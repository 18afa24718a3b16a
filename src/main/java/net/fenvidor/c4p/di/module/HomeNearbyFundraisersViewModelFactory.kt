/*
 * Creates a HomeNearbyFundraisersViewModel for Koin, supplying each constructor parameter with an
 * instance looked up in the given scope before calling the constructor reflectively.
 */
package net.fenvidor.c4p.di.module

import androidx.lifecycle.ViewModel
import net.fenvidor.c4p.ui.fragment.home.HomeNearbyFundraisersViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.experimental.builder.getArguments
import org.koin.experimental.builder.getFirstJavaConstructor

object HomeNearbyFundraisersViewModelFactory : (Scope, DefinitionParameters) -> ViewModel {
    override fun invoke(it: Scope, parameters: DefinitionParameters): ViewModel {
        val constructor = HomeNearbyFundraisersViewModel::class.getFirstJavaConstructor()
        // The values come back in constructor parameter order, ready to spread into newInstance.
        val args = getArguments(constructor, it)
        return constructor.newInstance(*args) as HomeNearbyFundraisersViewModel
    }
}
