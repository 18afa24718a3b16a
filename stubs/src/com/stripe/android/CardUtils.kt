// Stand-in for the Stripe Android SDK's card brand lookup (see Stripe.kt): the brand from the number's first digits.
package com.stripe.android

object CardUtils {
    @JvmStatic
    fun getPossibleCardType(cardNumber: String?): String {
        val n = cardNumber.orEmpty().filter { it.isDigit() }
        return when {
            n.startsWith("4") -> "Visa"
            n.startsWith("34") || n.startsWith("37") -> "American Express"
            // Any 5 or 2 prefix counts here; the real lookup uses narrower ranges (51–55,
            // 2221–2720).
            n.startsWith("5") || n.startsWith("2") -> "MasterCard"
            n.startsWith("6") -> "Discover"
            n.startsWith("35") -> "JCB"
            n.startsWith("30") || n.startsWith("36") || n.startsWith("38") -> "Diners Club"
            else -> "Unknown"
        }
    }
}
