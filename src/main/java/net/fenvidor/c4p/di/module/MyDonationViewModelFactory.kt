/*
 * Produces a MyDonationViewModel for Koin by invoking its first Java constructor with arguments
 * that are each resolved from the given scope.
 */
package net.fenvidor.c4p.di.module

import androidx.lifecycle.ViewModel
import net.fenvidor.c4p.ui.activity.my_donations_and_savings.MyDonationViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.experimental.builder.getArguments
import org.koin.experimental.builder.getFirstJavaConstructor

object MyDonationViewModelFactory : (Scope, DefinitionParameters) -> ViewModel {
    override fun invoke(it: Scope, parameters: DefinitionParameters): ViewModel {
        val constructor = MyDonationViewModel::class.getFirstJavaConstructor()
        // Arguments are resolved one per constructor parameter, in the same order newInstance
        // expects them.
        val args = getArguments(constructor, it)
        return constructor.newInstance(*args) as MyDonationViewModel
    }
}
