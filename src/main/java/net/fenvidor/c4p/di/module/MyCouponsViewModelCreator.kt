/*
 * Builds a MyCouponsViewModel for Koin by calling its first reflected constructor with arguments
 * the scope resolves by parameter type.
 */
package net.fenvidor.c4p.di.module

import androidx.lifecycle.ViewModel
import net.fenvidor.c4p.ui.activity.my_coupons.MyCouponsViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.experimental.builder.getArguments
import org.koin.experimental.builder.getFirstJavaConstructor

object MyCouponsViewModelCreator : Function2<Scope, DefinitionParameters, ViewModel> {
    // Builds the view model through its first constructor, resolving each argument from the scope.
    override fun invoke(scope: Scope, params: DefinitionParameters): ViewModel {
        // Java reflection returns public constructors in no set order, so adding a second one can
        // change which gets used.
        val constructor = MyCouponsViewModel::class.getFirstJavaConstructor()
        return constructor.newInstance(*getArguments(constructor, scope)) as MyCouponsViewModel
    }
}
