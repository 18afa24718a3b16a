// Stand-in for the Stripe Android SDK's card (see com/stripe/android/Stripe.kt).
package com.stripe.android.model

import java.util.Calendar

class Card private constructor(val number: String?, val expMonth: Int?, val expYear: Int?, val cvc: String?) {

    /** Month 1-12 and a two- or four-digit year, not before the current month. */
    fun validateExpiryDate(): Boolean {
        val month = expMonth ?: return false
        val year = expYear?.let { if (it < 100) 2000 + it else it } ?: return false
        if (month !in 1..12) return false
        val now = Calendar.getInstance()
        val thisYear = now.get(Calendar.YEAR)
        return year > thisYear || (year == thisYear && month >= now.get(Calendar.MONTH) + 1)
    }

    /** Three or four digits. */
    fun validateCVC(): Boolean = cvc != null && cvc.length in 3..4 && cvc.all { it.isDigit() }

    companion object {
        @JvmStatic
        fun create(number: String?, expMonth: Int?, expYear: Int?, cvc: String?) = Card(number, expMonth, expYear, cvc)
    }
}
