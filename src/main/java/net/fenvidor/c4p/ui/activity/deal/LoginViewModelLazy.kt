/*
 * Function object that obtains LoginViewModel from Koin in the owner's ViewModelStore, passing the
 * optional qualifier and parameters, so it can back a lazy property.
 */
package net.fenvidor.c4p.ui.activity.deal

import androidx.lifecycle.ViewModelStoreOwner
import net.fenvidor.c4p.ui.activity.login.LoginViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class LoginViewModelLazy(
        private val owner: ViewModelStoreOwner,
        private val qualifier: Qualifier? = null,
        private val parameters: ParametersDefinition? = null
) : () -> LoginViewModel {

    /**
     * Resolves again on every call; the owner's store supplies the same instance while it lives.
     */
    override fun invoke(): LoginViewModel {
        return owner.getViewModel(LoginViewModel::class, qualifier, parameters)
    }

}
