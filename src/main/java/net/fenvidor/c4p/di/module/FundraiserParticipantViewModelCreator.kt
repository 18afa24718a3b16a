/*
 * Produces a FundraiserParticipantViewModel for Koin without a hand-written constructor call: the
 * first Java constructor is found by reflection and given arguments resolved from the scope.
 */
package net.fenvidor.c4p.di.module

import androidx.lifecycle.ViewModel
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserParticipantViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.experimental.builder.getArguments
import org.koin.experimental.builder.getFirstJavaConstructor

/**
 * Being an object, one shared stateless instance serves every request, while each call still
 * builds a fresh view model.
 */
object FundraiserParticipantViewModelCreator : Function2<Scope, DefinitionParameters, ViewModel> {
    // Builds the view model through its first constructor, resolving each argument from the scope.
    override fun invoke(scope: Scope, params: DefinitionParameters): ViewModel {
        val constructor = FundraiserParticipantViewModel::class.getFirstJavaConstructor()
        return constructor.newInstance(*getArguments(constructor, scope))
                as FundraiserParticipantViewModel
    }
}
