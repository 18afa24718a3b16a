// Stand-in for the Stripe Android SDK (com.stripe:stripe-android), which cannot make tokens here:
// a token needs Stripe's servers. Only the calls the app makes. Token calls answer unpaid: they end
// in the callback's onError with PaymentUnavailableException, unless a test has set testTokenId.
package com.stripe.android

import android.content.Context
import com.stripe.android.model.BankAccount
import com.stripe.android.model.Card
import com.stripe.android.model.Token

/**
 * Key and context go unused; the real Stripe rejects a blank key or a secret (sk_) key.
 */
class Stripe(context: Context, private val publishableKey: String) {

    fun createCardToken(card: Card, idempotencyKey: String?, callback: ApiResultCallback<Token>) =
        answer(callback)

    fun createBankAccountToken(bankAccount: BankAccount, idempotencyKey: String?, callback: ApiResultCallback<Token>) =
        answer(callback)

    private fun answer(callback: ApiResultCallback<Token>) {
        val id = testTokenId
        if (id == null) callback.onError(PaymentUnavailableException())
        else callback.onSuccess(Token(id))
    }

    companion object {
        /** Test hook: while set, token calls hand back a token with this id. */
        @JvmStatic
        var testTokenId: String? = null
    }
}

class PaymentUnavailableException : Exception("Payment service unavailable")
