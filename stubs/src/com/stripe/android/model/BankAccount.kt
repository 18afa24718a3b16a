// Stand-in for the Stripe Android SDK's bank account (see com/stripe/android/Stripe.kt).
package com.stripe.android.model

data class BankAccount(
    val accountHolderName: String?,
    val accountHolderType: String?,
    val bankName: String?,
    val countryCode: String?,
    val currency: String?,
    val fingerprint: String?,
    val last4: String?,
    val routingNumber: String?,
    val accountNumber: String? = null
) {
    companion object {
        /** "company" or "individual"; anything else is no type. */
        @JvmStatic
        fun asBankAccountType(type: String?): String? = type?.takeIf { it == "company" || it == "individual" }
    }
}
