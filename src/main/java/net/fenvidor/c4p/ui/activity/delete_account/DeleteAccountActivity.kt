/*
 * Confirmation screen for deleting the account. Yes asks the view model to delete, while Cancel
 * and Back only close the screen. The view model's loading, error and errorResId values drive the
 * progress display and alerts. A true success emission sets SettingFragment.autoLogoutWithoutAPI
 * and then finishes.
 */
package net.fenvidor.c4p.ui.activity.delete_account

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.lifecycle.Observer

import io.reactivex.functions.Consumer

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.ui.fragment.settings.SettingFragment

import org.koin.androidx.viewmodel.ext.android.viewModel

class DeleteAccountActivity : BaseActivity() {
	private val mViewModel: DeleteAccountViewModel by viewModel()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_delete_account)

		initViews()
		bindViewModel()
	}

	private fun initViews() {
		findViewById<LinearLayout>(R.id.lnYes).setOnClickListener {
			mViewModel.deleteAccount()
		}

		findViewById<LinearLayout>(R.id.lnCancel).setOnClickListener {
			finish()
		}

		findViewById<ImageView>(R.id.ivBack).setOnClickListener {
			finish()
		}
	}

	private fun bindViewModel() {
		mViewModel.loading.observe(this, Observer<Boolean> {
			if (it)
				showLoading()
			else
				hideLoading()
		})

		mViewModel.error.observe(this, Observer<Error> {
			showSimpleAlert(it.localizedMessage)
		})

		mViewModel.errorResId.observe(this, Observer<Int> {
			showSimpleAlert(getString(it))
		})

		// The subject does not replay, so this subscription must exist before Yes can be pressed;
		// onCreate ensures that by binding here. The disposable goes into the inherited
		// disposeBag.
		disposeBag.add(mViewModel.deleteAccountSuccessSubject
				.subscribe(Consumer<Boolean> {
					if (it) {
						// The flag is set before finish(), and a false emission changes nothing.
						SettingFragment.autoLogoutWithoutAPI = true
						finish()
					}
				}))
	}
}
