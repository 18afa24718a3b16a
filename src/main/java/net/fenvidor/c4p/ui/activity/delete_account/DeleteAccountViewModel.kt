/*
 * Runs the account deletion request and turns its response into UI state. It reports success
 * through deleteAccountSuccessSubject and failures through error or errorResId.
 */
package net.fenvidor.c4p.ui.activity.delete_account

import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.viewmodel.BaseViewModel
import net.fenvidor.c4p.data.remote.model.response.account.DeleteAccountResponse
import net.fenvidor.c4p.data.repository.Repository

class DeleteAccountViewModel : BaseViewModel() {
	private val repository: Repository = getKoin().get()

	val deleteAccountSuccessSubject = PublishSubject.create<Boolean>()

	fun deleteAccount() {
		loading.value = true

		disposeBag.add(repository.deleteAccount().subscribe(Consumer<DeleteAccountResponse> { it ->
			loading.value = false

			// Only code 200 counts as success. For example, code 400 with messages ["x"] yields
			// Error("x"), and a null code with no messages yields default_error.
			if (it.code != null && it.code == 200) {
				deleteAccountSuccessSubject.onNext(true)
			}
			else if (it.error?.messages?.firstOrNull() != null) {
				error.value = Error(it.error.messages.first())
			}
			else {
				errorResId.value = R.string.default_error
			}
		}, Consumer { e ->
			loading.value = false
			// Transport or stream failures also clear loading, so the progress display never stays
			// on.
			error.value = Error(e.localizedMessage)
		}))
	}
}
