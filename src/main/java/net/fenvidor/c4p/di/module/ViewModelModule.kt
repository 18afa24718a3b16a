/*
 * Declares a Koin module that registers the app's screen view models, so activities and fragments
 * obtain them through Koin instead of constructing them. Each entry maps one view model class to a
 * lambda that builds it, and Koin runs that lambda only when a screen asks for the type. The
 * module has effect only once it is passed to Koin at startup, and asking for a class not listed
 * here fails at runtime, not at compile time.
 */
package net.fenvidor.c4p.di.module

import net.fenvidor.c4p.ui.activity.deal.DealDetailViewModel
import net.fenvidor.c4p.ui.activity.delete_account.DeleteAccountViewModel
import net.fenvidor.c4p.ui.activity.forgot.ForgotPasswordViewModel
import net.fenvidor.c4p.ui.activity.fundraisers.EditPhotoViewModel
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserSettingsViewModel
import net.fenvidor.c4p.ui.activity.fundraisers.MyFundraisersViewModel
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailViewModel
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserParticipantViewModel
import net.fenvidor.c4p.ui.activity.fundraisers.donate.DonateViewModel
import net.fenvidor.c4p.ui.activity.home.HomeViewModel
import net.fenvidor.c4p.ui.activity.init.LogoutViewModel
import net.fenvidor.c4p.ui.activity.login.LoginViewModel
import net.fenvidor.c4p.ui.activity.my_coupons.MyCouponsViewModel
import net.fenvidor.c4p.ui.activity.my_donations_and_savings.MyDonationViewModel
import net.fenvidor.c4p.ui.activity.point.MyPointsHistoryViewModel
import net.fenvidor.c4p.ui.activity.profile.ChangePasswordViewModel
import net.fenvidor.c4p.ui.activity.profile.UpdateAvatarViewModel
import net.fenvidor.c4p.ui.activity.profile.UpdateProfileViewModel
import net.fenvidor.c4p.ui.activity.register.CreateAccountViewModel
import net.fenvidor.c4p.ui.businessdetail.BusinessDetailViewModel
import net.fenvidor.c4p.ui.createfundraiser.CreateFundraiserViewModel
import net.fenvidor.c4p.ui.createfundraiser.EditFundraisersViewModel
import net.fenvidor.c4p.ui.createfundraiser.FundraiserPaymentInformationViewModel
import net.fenvidor.c4p.ui.createfundraiser.StripeConnectViewModel
import net.fenvidor.c4p.ui.fragment.businesses.BusinessesViewModel
import net.fenvidor.c4p.ui.fragment.deals.DealViewModel
import net.fenvidor.c4p.ui.fragment.favorites.FundraisersInFavoritesViewModel
import net.fenvidor.c4p.ui.fragment.fundraisers.FundraisersTabViewModel
import net.fenvidor.c4p.ui.fragment.home.HomeNearbyFundraisersViewModel
import net.fenvidor.c4p.ui.fragment.home.HomeTabSecondViewModel
import net.fenvidor.c4p.ui.fragment.notifications.NotificationsViewModel

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * A top-level value, so startup code can add it to Koin's module list; the order of entries inside
 * the block does not change how they resolve.
 */
val viewModelModule = module {
    // Every view model has a no-argument constructor and takes its Repository from Koin itself.
    // viewModel ties each instance to its ViewModelStoreOwner: it survives configuration changes
    // there, but separate owners get separate instances, so no state is shared between screens.
    viewModel { HomeViewModel() }
    // Each class is listed once, since Koin keys definitions by type and a second entry for the
    // same class would clash with the first.
    viewModel { LoginViewModel() }
    viewModel { FundraisersTabViewModel() }
    viewModel { HomeNearbyFundraisersViewModel() }
    viewModel { HomeTabSecondViewModel() }
    viewModel { CreateAccountViewModel() }
    viewModel { ChangePasswordViewModel() }
    viewModel { EditPhotoViewModel() }
    viewModel { EditFundraisersViewModel() }
    viewModel { FundraiserDetailViewModel() }
    viewModel { FundraisersInFavoritesViewModel() }
    viewModel { UpdateAvatarViewModel() }
    viewModel { UpdateProfileViewModel() }
    viewModel { ForgotPasswordViewModel() }
    viewModel { LogoutViewModel() }
    viewModel { FundraiserSettingsViewModel() }
    viewModel { MyFundraisersViewModel() }
    // None of these lambdas calls get(), so if a constructor gains a parameter, its line here must
    // pass get() for it or it stops compiling.
    viewModel { DealViewModel() }
    viewModel { BusinessesViewModel() }
    viewModel { DonateViewModel() }
    viewModel { FundraiserParticipantViewModel() }
    viewModel { DealDetailViewModel() }
    viewModel { MyCouponsViewModel() }
    viewModel { DeleteAccountViewModel() }
    viewModel { MyPointsHistoryViewModel() }
    viewModel { MyDonationViewModel() }
    viewModel { CreateFundraiserViewModel() }
    viewModel { FundraiserPaymentInformationViewModel() }
    // A new view model needs its own line before it can be injected, and it is then found by its
    // exact class.
    viewModel { StripeConnectViewModel() }
    viewModel { BusinessDetailViewModel() }
    viewModel { NotificationsViewModel() }
}
