package net.fenvidor.c4p.di.module

import net.fenvidor.c4p.ui.activity.forgot.ForgotPasswordViewModel
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserSettingsViewModel
import net.fenvidor.c4p.ui.activity.fundraisers.MyFundraisersViewModel
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailViewModel
import net.fenvidor.c4p.ui.activity.home.HomeViewModel
import net.fenvidor.c4p.ui.activity.init.LogoutViewModel
import net.fenvidor.c4p.ui.activity.profile.UpdateAvatarViewModel
import net.fenvidor.c4p.ui.activity.profile.UpdateProfileViewModel
import net.fenvidor.c4p.ui.fragment.favorites.FundraisersInFavoritesViewModel
import org.koin.androidx.experimental.dsl.viewModel
import org.koin.dsl.module

// View models are built through their first constructor, with arguments resolved from the scope
val viewModelModule = module {
    // Every constructor parameter type must be declared in a loaded module, or creation fails when
    // the view model is first requested. Instances are kept in the Android ViewModel store, one
    // per owner.
    viewModel<MyFundraisersViewModel>()
    viewModel<FundraiserSettingsViewModel>()
    viewModel<LogoutViewModel>()
    viewModel<FundraiserDetailViewModel>()
    viewModel<FundraisersInFavoritesViewModel>()
    viewModel<UpdateProfileViewModel>()
    viewModel<UpdateAvatarViewModel>()
    viewModel<ForgotPasswordViewModel>()
    viewModel<HomeViewModel>()
}
